package com.bw.pay.common;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the billing SDK, which no registry serves; no payment is ever made.
 * It shows a plain screen with the item's name and price and one Back command, and answers
 * unpaid (cancel) when Back is chosen. Only a test's own call to answerPaidForTest makes it
 * answer paid.
 */
public class h implements CommandListener {

	static h pending;

	PayListener listener;

	/**
	 * Shows the payment screen; the answer comes later, from the screen.
	 */
	public static void a(MIDlet midlet, Display display, String itemName, int[] prices,
			Displayable back, PayListener listener) {
		h request = new h();
		request.listener = listener;
		Form form = new Form(itemName);
		form.append(itemName + "\n" + prices[0]);
		form.addCommand(new Command("Back", Command.BACK, 1));
		form.setCommandListener(request);
		pending = request;
		display.setCurrent(form);
		listener.onPayInit();
	}

	public void commandAction(Command c, Displayable d) {
		pending = null;
		listener.onPayCancel();
	}

	/**
	 * For tests only: answers the open request as paid.
	 */
	public static void answerPaidForTest() {
		h request = pending;
		pending = null;
		request.listener.onPaySuccess();
	}
}
