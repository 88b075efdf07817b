/*
 * Drives screen state for one static current canvas: updateState runs a state machine on
 * currentScreen.screenId, driven by the pressed-key mask and NewsImageLoader's state, and reports
 * whether the input was consumed; tick advances transitions and the loading queue, then calls
 * rotateOnTimeout. The load screen 201 retries the last request or reconnects while retryCount
 * allows, otherwise falling to screen 203, which waits for a retry or a return to 200.
 * rotateOnTimeout cycles DeviceChecker's link-ad and welcome-stack indices every 6000 ms measured
 * from the static lastTick, while value, initialValue and changed record a selection and whether
 * it moved from its start.
 */
package com.fenravan.baonet;

import javax.microedition.lcdui.Graphics;

import unnamed.BaseCanvas;
import unnamed.DeviceChecker;
import unnamed.HomeScreen;
import unnamed.NewsImageLoader;

public abstract class BaseScreen
{
    /**
     * initialValue and value both start at defaultChoice, so changed stays false until setValue
     * stores another number; constructing any screen also restarts the static rotation clock.
     */
    public BaseScreen(int defaultChoice)
    {
        initialValue = defaultChoice;
        value = defaultChoice;
        changed = false;
        lastTick = System.currentTimeMillis();
        idleTime = 0;
        retryCount = 0;
    }

    /**
     * True only while a current screen exists with id 201, the state in which updateState waits on
     * NewsImageLoader.
     */
    public static boolean isLoading()
    {
        return null != currentScreen ? currentScreen.screenId == 201: false;
    }
    
    public abstract void onSelect(int s, int subIndex, boolean isMenuSelected);

    public abstract int getSelected();

    /**
     * getSelected returning -1 means there is nothing to activate; otherwise onSelect gets the
     * index with sub-index 0 and the menu flag set.
     */
    public final void activateSelected()
    {
        if(getSelected() != -1)
        {
            onSelect(getSelected(), 0, true);
        }
    }

    public abstract void paint(Graphics g);
    public abstract void onKey(int key);
    /**
     * True when the current screen's state consumed the pressed keys or load event, false when the
     * caller should handle them; ids 200, 305 and ids without a case always give false.
     */
    public final boolean updateState()
    {
        boolean processed = true;
        switch(currentScreen.screenId)
        {
            default:
                processed = false;
                break;

            case 200:
                processed = false;
                break;

            case 201:
                if(NewsImageLoader.getState() == 2)
                {
                    currentScreen.screenId = 202;
                } else
                if(NewsImageLoader.getState() == 3 || NewsImageLoader.getState() == 4)
                {
                    // States 3 and 4 stop the loader retry and all session requests before
                    // choosing between an automatic retry and the failure screen 203.
                    NewsImageLoader.stopRetry();
                    BaoNetCanvas.session.stopAll();
                    // Automatic retry runs while startupLoaded is false and retryCount is at most 3,
                    // which allows up to four automatic attempts.
                    if(!BaoNetCanvas.settings.startupLoaded && retryCount <=3)
                    {
                        // Trace by retryCount: 0 and 1 resend the last message, 2 flips
                        // requestMode and resends, 3 flips it back and reconnects; a requestMode
                        // other than 1 becomes 1.
                        if(retryCount > 1)
                        {
                            if(NewsImageLoader.requestMode == 1)
                            {
                                NewsImageLoader.requestMode = 2;
                            } else
                            {
                                NewsImageLoader.requestMode = 1;
                            }
                        }
                        currentScreen.setScreen(201);
                        currentScreen.setBottomLabels("", BaoNetCanvas.getText(2, 6));
                        if(retryCount==3)
                        {
                            NewsImageLoader.reconnect();
                        }
                        else
                        {
                            BaoNetCanvas.session.retryLastMessage();
                        }
                        currentScreen.onUpdate();
                        retryCount++;
                        // Returning here skips the key check below for this call.
                        return true;
                    }
                    // Reached once startupLoaded is true or retryCount exceeds 3; execution still
                    // falls to the key check, so mask 0x40 in the same call leaves 203 at once.
                    currentScreen.showMessage(BaoNetCanvas.getText(7, 0), BaoNetCanvas.getText(7, 1),BaoNetCanvas.instance.getLargeFont(), 3);
                    currentScreen.setScreen(203);
                    currentScreen.setBottomLabels(BaoNetCanvas.getText(2, 12), BaoNetCanvas.getText(2, 13));
                } 
                
                // On a HomeScreen, cancelling only stores value 3 through setValue; on other
                // screens it returns to 200 and repaints.
                if((BaoNetCanvas.pressedKeys & 0x40) != 0)   
                {
                    NewsImageLoader.stopRetry();
                    BaoNetCanvas.session.stopAll();
                    if(currentScreen instanceof HomeScreen)
                    {
                        setValue(3, 0);
                    }else
                    {
                    currentScreen.screenId = 200;
                    currentScreen.onUpdate();
                    }
                }
                break;

            case 203://wait for retry or cancel max retry
                if((BaoNetCanvas.pressedKeys & 0x40) != 0)
                {
                        currentScreen.setScreen(200);
                        currentScreen.onUpdate();
                }
                else if((BaoNetCanvas.pressedKeys & 0x10030) != 0)//retry
                {
                    currentScreen.setScreen(201);
                    currentScreen.setBottomLabels("", BaoNetCanvas.getText(2, 6));
                    // The count grows before the test here, so the manual retry that makes it 3
                    // reconnects and every other retry resends the last message.
                    retryCount++;
                    if(retryCount==3)
                    {
                        NewsImageLoader.reconnect();
                    }
                    else
                    {
                        BaoNetCanvas.session.retryLastMessage();
                    }
                    currentScreen.onUpdate();
                }
                break;

            case 301:
                  if(BaoNetCanvas.pressedKeys != 0)
                  {
                      currentScreen.screenId = 200;
                      currentScreen.onUpdate();
                  }
                break;

            case 306:
                if((BaoNetCanvas.pressedKeys & 0x2001) != 0)
                {
                    // Wraps both ways: with four items, 0 moves to 3 on mask 0x2001 and 3 moves to
                    // 0 on mask 0x80002.
                    currentScreen.menuSelected = currentScreen.menuSelected ==0?currentScreen.menuItems.length -1: currentScreen.menuSelected - 1;
                    currentScreen.onUpdate();
                } else
                if((BaoNetCanvas.pressedKeys & 0x80002) != 0)
                {
                    currentScreen.menuSelected = currentScreen.menuSelected ==currentScreen.menuItems.length -1?0: currentScreen.menuSelected + 1;
                    currentScreen.onUpdate();
                }
                // select and back keys are not consumed here
                if ((BaoNetCanvas.pressedKeys & 0x40) != 0 || (BaoNetCanvas.pressedKeys & 0x10030) != 0)
                {
                    processed = false;
                }
                break;

            case 308:
                  if((BaoNetCanvas.pressedKeys & 0x2001) != 0)
                  {
                      currentScreen.popupSelected = currentScreen.popupSelected ==0?currentScreen.popupItems.length -1: currentScreen.popupSelected - 1;
                      currentScreen.onUpdate();
                  } else
                  if((BaoNetCanvas.pressedKeys & 0x80002) != 0)
                  {
                      currentScreen.popupSelected = currentScreen.popupSelected ==currentScreen.popupItems.length -1?0: currentScreen.popupSelected + 1;
                      currentScreen.onUpdate();
                  }else
                  {
                      // Unlike 306, every key other than the two movement masks is left to the
                      // caller.
                      processed = false;
                  }
                  
                  break;

              case 309:
                    if((BaoNetCanvas.pressedKeys & 0x8004) != 0)
                    {
                        currentScreen.selectedIndex = currentScreen.selectedIndex ==0?currentScreen.items.length -1: currentScreen.selectedIndex - 1;
                        currentScreen.onUpdate();
                    } else
                    if((BaoNetCanvas.pressedKeys & 0x20008) != 0)
                    {
                        currentScreen.selectedIndex = currentScreen.selectedIndex ==currentScreen.items.length -1?0: currentScreen.selectedIndex + 1;
                        currentScreen.onUpdate();
                    }
                    // select, back and vertical keys are not consumed here
                    if ((BaoNetCanvas.pressedKeys & 0x40) != 0
                     || (BaoNetCanvas.pressedKeys & 0x10030) != 0
                     || (BaoNetCanvas.pressedKeys & 0x80002) != 0) 
                    {
                    processed = false;
                    }
                    break;
                    
                case 305:
                    processed = false;
                    break;
        }
        return processed;
    }

    /**
     * changed latches: it stays true even if value later returns to initialValue; direction is not
     * read.
     */
    public final void setValue(int newValue, int direction)
    {
        value = newValue;
        if(value != initialValue)
        {
            changed = true;
        }
    }
    public void refresh()
    {
    }
    
    public final void markChanged()
    {
        changed = true;
    }

    /**
     * Leaves changed untouched, so this call never marks the screen as edited.
     */
    public final void setValueQuiet(int newValue, int direction)
    {
        value = newValue;
    }

    public final int getValue()
    {
        return value;
    }


    public void onData(byte data[]){}
    
    public void tick()
    {
        // Per call: advance the transition, repaint only when the loading queue reports progress,
        // then run the rotation timer.
        currentScreen.updateTransition();
        if(BaoNetCanvas.session.processLoadingQueue())
        {
            currentScreen.onUpdate();
        }
        rotateOnTimeout();
    }
    /**
     * Example: with a welcomeStack of 3 and stackIndex 2, a timeout increments it to 3, past the
     * last index, and wraps it to 0; a negative index becomes 0 without incrementing. The link-ad
     * index rotates only while a HomeScreen is current.
     */
    public static void rotateOnTimeout()
    {
        if((idleTime=System.currentTimeMillis() - lastTick) > 6000)
        {
            if(currentScreen instanceof HomeScreen)
            {
                if(DeviceChecker.linkAdIndex < 0)
                {
                    DeviceChecker.linkAdIndex = 0;
                }
                else if(++DeviceChecker.linkAdIndex > (BaoNetCanvas.settings.linkAds.size() - 1))
                {
                    DeviceChecker.linkAdIndex = 0;
                }
            }
            if(DeviceChecker.stackIndex < 0)
            {
                DeviceChecker.stackIndex = 0;
            }
            else if(++DeviceChecker.stackIndex > (BaoNetCanvas.settings.welcomeStack.size() - 1))
            {
                DeviceChecker.stackIndex = 0;
            }
            // The timer is reset only on rotation, so textScrollOffset counts the ticks since the last
            // rotation.
            lastTick = System.currentTimeMillis();
            currentScreen.textScrollOffset = 0;
        }else
        {
          currentScreen.textScrollOffset++;  
        }
    }
    /**
     * Shared by all screens; updateState, tick and rotateOnTimeout act on it rather than on this,
     * and isLoading treats null as not loading.
     */
    public static BaseCanvas currentScreen;
    int initialValue;
    int value;              
    boolean changed;        
    /**
     * Counts retries from screens 201 and 203 on this instance and is never reset here.
     */
    private int retryCount;
    protected boolean active;  
    public static long lastTick;
    private static long idleTime;
}
