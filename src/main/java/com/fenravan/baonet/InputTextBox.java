package com.fenravan.baonet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

/**
 * Input for text via the TextBox class
 *
 */
public final class InputTextBox extends TextBox implements CommandListener {
    /**
     * Save the text from the last input text box
     */
    public static String lastText = null;

    public InputTextBox(String title, String text, int maxSize, int constraints) {
        super(title, text, maxSize, constraints);

        okCommand = new Command("OK", Command.OK, 1);
        backCommand = new Command("Tro lai", Command.BACK, 2);

        // Add the commands
        addCommand(backCommand);
        // Back is added first and OK second. The device decides where each appears.
        addCommand(okCommand);
        setCommandListener(this);

    }

    // Callback
    /**
     * Command callback
     */
    public final void commandAction(Command c, Displayable d) {
        // Commands from other displayables are ignored.
        if (d == this) {
            if (c == backCommand) {
                // Cancel text entry
                lastText = null;
                // Cancel and OK both return to the canvas and refresh the current screen, which
                // reads lastText.
                BaoNet.setDisplayable(BaoNetCanvas.instance);
                BaoNetCanvas.currentScreen.refresh();
                // Clearing current stops this box from being shown again. A new entry needs a new
                // InputTextBox.
                current = null;


            } else { // OK
                // Get the text and just go back with it
                lastText = getString();
                BaoNet.setDisplayable(BaoNetCanvas.instance);
                BaoNetCanvas.currentScreen.refresh();
                // Prevent reuse
                current = null;

            }
        }
    }

    private Command okCommand = null;
    private Command backCommand = null;

    /**
     * Singleton
     */
    public static InputTextBox current = null;
}
