package com.weltenex.dto;

/**
 * What a screen needs to show a user: the name to display.
 */
public abstract class DtoAbstractUserInfo {
	public abstract String getDisplayName();
}
