// Plain stand-in, written for this project, for the VuDroid PDF renderer (org.vudroid), since no
// registry serves that library.
package org.vudroid.core.events;

public interface CurrentPageListener {

	void currentPageChanged(int pageIndex);
}
