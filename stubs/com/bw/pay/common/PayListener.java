package com.bw.pay.common;

/**
 * Stand-in: the callbacks through which the billing stand-in answers the game.
 */
public interface PayListener {

	void onPayInit();

	void onPayCancel();

	void onPayFailed();

	void onPaySuccess();
}
