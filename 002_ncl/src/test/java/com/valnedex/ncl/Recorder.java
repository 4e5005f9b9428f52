package com.valnedex.ncl;

import java.util.ArrayList;
import java.util.List;

/** A callback that records the events it gets and their user data. */
class Recorder implements NclCallback {
	final List<NclEvent> events = new ArrayList<>();
	final List<Object> userDatas = new ArrayList<>();

	@Override
	public void call(NclEvent event, Object arg) {
		// Events and user data are kept in step, index for index.
		events.add(event);
		userDatas.add(arg);
	}
}
