// Plain stand-in, written for this project, for the VuDroid PDF renderer (org.vudroid), since no
// registry serves that library.
package org.vudroid.core.models;

import org.vudroid.core.events.DecodingProgressListener;

/** Nothing is decoded in this stand-in, so no progress event is ever sent. */
public class DecodingProgressModel {

	public void addEventListener(DecodingProgressListener listener) {
	}
}
