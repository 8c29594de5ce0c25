/*
 * Gives callers a single static place to reach each controller without naming its class. Whether
 * repeated calls return the same instance is up to each controller's getInstance.
 */
package com.norverex.core.controller;

/**
 * Static access point that forwards each call to that controller's own getInstance(). It holds no
 * state of its own.
 */
public class NorverexControllers {
	public static AvatarController getAvatarController() {
		return AvatarController.getInstance();
	}

	public static BridgeController getBridgeController() {
		return BridgeController.getInstance();
	}

	public static ContactListController getContactListController() {
		return ContactListController.getInstance();
	}

	public static DiscoveryController getDiscoveryController() {
		return DiscoveryController.getInstance();
	}

	public static GroupController getGroupController() {
		return GroupController.getInstance();
	}

	public static MessageController getMessageController() {
		return MessageController.getInstance();
	}

	public static MyAccountController getMyAccountController() {
		return MyAccountController.getInstance();
	}

	public static NewAccountController getNewAccountController() {
		return NewAccountController.getInstance();
	}

	public static HttpProxyController getHttpProxyController() {
		return HttpProxyController.getInstance();
	}
}
