// Plain stand-in, written for this project, for the VuDroid PDF renderer (org.vudroid), since no
// registry serves that library.
package org.vudroid.core.models;

import java.util.ArrayList;
import java.util.List;

import org.vudroid.core.events.CurrentPageListener;

/** The current page index (0 at first); its listeners hear of every change. */
public class CurrentPageModel {

	private final List<CurrentPageListener> listeners = new ArrayList<CurrentPageListener>();
	private int currentPageIndex;

	public void addEventListener(CurrentPageListener listener) {
		listeners.add(listener);
	}

	public void setCurrentPageIndex(int currentPageIndex) {
		if (this.currentPageIndex != currentPageIndex) {
			this.currentPageIndex = currentPageIndex;
			for (CurrentPageListener listener : listeners) {
				listener.currentPageChanged(currentPageIndex);
			}
		}
	}
}
