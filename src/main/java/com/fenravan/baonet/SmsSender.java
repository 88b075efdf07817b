package com.fenravan.baonet;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsSender implements Runnable
{
    public SmsSender(String phoneNumber, String content)
    {
        this.phoneNumber = phoneNumber;
        text = content;
    }

    public final void start()
    {
        new Thread(this).start();
    }

    /**
     * Fields are cleared afterwards, so a second run sends nothing and leaves sent as it was; a
     * null number likewise skips sending without changing sent.
     */
    public final void run()
    {
        MessageConnection mc = null;
        try
        {
            if(null != phoneNumber)
            {
                mc = (MessageConnection)Connector.open((new StringBuffer()).append("sms://").append(phoneNumber).toString());
                TextMessage sms = (TextMessage)mc.newMessage("text");
                sms.setAddress((new StringBuffer()).append("sms://").append(phoneNumber).toString());
                sms.setPayloadText(text);
                mc.send(sms);
                sent = true;
            }
        }
        catch(Exception e)
        {
            sent = false;
        }
        finally
        {
            phoneNumber = null;
            text = null;
            // The connection is closed whether the send worked or not.
            if(mc != null)
            {
                try
                {
                    mc.close();
                }
                catch(Exception e) { }
            }
        }
    }

    private String phoneNumber;
    private String text;
    public static boolean sent = false;
}
