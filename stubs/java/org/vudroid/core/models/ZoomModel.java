// Plain stand-in, written for this project, for the VuDroid PDF renderer (org.vudroid), since no
// registry serves that library.
package org.vudroid.core.models;

/** Nothing zooms in this stand-in, so no zoom event is ever sent. */
public class ZoomModel {

	public void addEventListener(Object listener) {
	}
}
