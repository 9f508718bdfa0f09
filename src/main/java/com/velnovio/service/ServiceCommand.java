package com.velnovio.service;

/**
 * Commands sent to ServiceVelnoVio; senders put the ordinal under "intent_service_command_id",
 * so the order matters.
 */
public enum ServiceCommand {
	
	START,
	REGISTER_AGAIN,
	STOP,
	GET_INFO,
	TOGGLE_SERVICE,
	UPDATE_WIDGET,
	GET_CLIENTS,
	SEND_DATA_TO_CLIENT,
	WIDGET_CLICKED,
	DISPLAY_TOAST,
	RESTART_THREAD
	
}
