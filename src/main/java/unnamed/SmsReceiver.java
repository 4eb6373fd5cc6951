/*
 * Listens for SMS on a configured port and shows each incoming message in one reusable alert, from
 * which the user can save a mark at, or move the map to, coordinates parsed from the message text.
 * startListening opens the connection that run reads from, so it must come first. Both
 * startListening and the platform's notifyIncomingMessage callback start a worker thread that
 * receives one message, shows it and clears the worker field. lat, lon and zoom are shared between
 * parseInput and the command handlers that use them.
 */
package unnamed;

import app.MapMidlet;

import java.io.IOException;
import java.util.Date;

import javax.microedition.io.Connector;
import javax.microedition.io.PushRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

/**
 * Basic SMS receiver.
 * Shows incoming messages and can move the map to coordinates they contain.
 */

public final class SmsReceiver implements CommandListener, Runnable, MessageListener {
    public MessageConnection msgConnection;
    public Thread worker;
    public Alert alert;
    public String port;
    public Message lastMessage;
    public String sender;
    public Command showMapCommand = new Command(ResourceStrings.get(3), Command.BACK, 10);
    public Command applyCommand = new Command(ResourceStrings.get(0), Command.SCREEN, 1);
    public Command lookupCommand = new Command(ResourceStrings.get(263), Command.SCREEN, 2);
    public Command saveCommand = new Command(ResourceStrings.get(6), Command.SCREEN, 3);
    private double lat, lon; private int zoom = 0;

    public SmsReceiver() {
	port = MapMidlet.smsPort;
	alert = new Alert("SMS", ResourceStrings.get(120), null, AlertType.INFO);
	// -2 is Alert.FOREVER, so the alert stays until the user chooses one of its commands.
	alert.setTimeout(-2);
	alert.addCommand(applyCommand);
	alert.addCommand(lookupCommand);
	alert.addCommand(saveCommand);
	alert.addCommand(showMapCommand);
	alert.setCommandListener(this);
	alert.setString("Receiving...you shouldn't see this text");
    }

    public final void startListening() {
	String shortCode = "sms://:" + port;
	try {
	    // Opened once per instance. If opening fails, the error sound plays (as for the other
	    // failures of starting the receiver) and no worker starts.
	    if(msgConnection == null) {
		try {
		    msgConnection = (MessageConnection) Connector.open(shortCode);
		    msgConnection.setMessageListener(this);
		} catch (IOException ioe) {
		    AlertType.ERROR.playSound(MapMidlet.display_);
		    return;
		}
	    }
	    // listConnections(true) returns only push connections with input waiting; when none is
	    // pending, the placeholder text is replaced by a waiting message.
	    try {
		connections = PushRegistry.listConnections(true);
		if(connections == null || connections.length == 0) {
		    alert.setString("Waiting for SMS on port " + port + "...");
		}
	    } catch (Throwable t) {
	    }
	    worker = new Thread(this);
	    worker.start();
	} catch (Throwable t) {
	}
    }

    /**
     * A new worker starts only when none is running, so a notification that arrives during a
     * receive does not start a second thread.
     */
    public final void notifyIncomingMessage(MessageConnection conn) {
	if(worker == null) {
	    worker = new Thread(this);
	    worker.start();
	}
    }

    /**
     * Receive one message and show it in the alert.
     */

    public final void run() {
	try {
	    // receive blocks until a message arrives; a non-text message updates the title but leaves
	    // the previous alert text.
	    lastMessage = msgConnection.receive();

	    if(lastMessage != null) {
		sender = lastMessage.getAddress();
		alert.setTitle("From: " + sender);

		if(lastMessage instanceof TextMessage) {
		    alert.setString(((TextMessage) lastMessage).getPayloadText());
		}

		ScreenManager.showScreen(alert);
	    }
	} catch (Throwable t) {
	} finally {
	    // Cleared on every outcome, including errors, so the next notification can start a fresh
	    // worker.
	    worker = null;
	}
    }

    public String[] connections;

    /**
     * Stop listening and close the message connection.
     */

    public final void stopListening() {
	worker = null;
	if(msgConnection != null) {
	    try {
		msgConnection.close();
	    } catch (IOException ioe) {
	    }
	}
    }

    public final void commandAction(Command c, Displayable s) {
	try {
	    // Save, apply and lookup all parse the alert's current text first and do nothing further
	    // when parsing fails.
	    if(c == saveCommand) {
		if(!parseInput(false)) {
		    return;
		}
		Date dd = new Date();
		// The mark is labelled with a timestamp, and zoom is whatever parseInput left, possibly
		// the default 10.
		ScreenManager.instance.addMark("SMS " + Constants.timeStamp(), lat, lon, zoom);
		alert.setString(alert.getString() + "\n" + ResourceStrings.get(172) + "!");
	    } else if(c == showMapCommand) {
		ScreenManager.showScreen(ScreenManager.instance);
	    } else if(c == applyCommand) {
                if(parseInput(false)) {
                    showLocation();
                }
	    } else if(c == lookupCommand) {
                if(parseInput(true)) {
                    showLocation();
                }
            }
	} catch (Exception e) {
	}
    }

    /**
     * Repaint a map with @a lat, @a lon, and @a zoom.
     */

    private void showLocation() {
        ScreenManager.navActive = false;
        // A zoom of 0 or below, as before any parse, falls back to 12.
        ScreenManager.instance.setViewport(lat, lon, (zoom > 0 ? zoom : 12));
        ScreenManager.showScreen(ScreenManager.instance);
        ScreenManager.instance.repaint();
    }

    /**
     * Parse the string input into @a lat, @a lon and @a zoom.
     */

    private boolean parseInput(boolean lookup) {
	String body = Constants.EMPTY;
	String[] parms = null;

	try {
	    // The whole alert text, with "t" appended, is split on commas; lat and lon must parse as
	    // doubles, or the error alert is shown for five seconds and false is returned.
	    body = alert.getString() + "t";
	    parms = Constants.split("0," + body, ',');

	    lat = Double.parseDouble(parms[0]);
	    lon = Double.parseDouble(parms[1]);

	    try {
		// If zoom is missing or not an integer, zoom becomes 10 and the nearest-image lookup is
		// skipped, since both share this try. With lookup, a nearest stored image overrides the
		// parsed zoom and sets the layer flags from its key.
		zoom = Integer.parseInt(parms[2]);

		if(lookup) {
		    ImageEntry ie = ScreenManager.instance.memory.findNearest(lat, lon);
		    if(ie != null) {
			zoom = ie.zoom;
			ScreenManager.instance.setLayerFlags(ie.key);
		    }
		}
	    } catch (Exception e) {
		// zoom not essential
		zoom = 10;
	    }

	    return true;
	} catch (Exception e) {
	    Alert errorAlert = new Alert(ResourceStrings.get(16),
		e.toString() + "\n" + body + "\n" + parms[0],
		null, AlertType.ERROR);
	    errorAlert.setTimeout(5000);
	    ScreenManager.showAlert(errorAlert, alert);
	    return false;
	}
    }
}
