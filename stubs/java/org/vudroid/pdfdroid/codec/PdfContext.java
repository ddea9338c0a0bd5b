// Plain stand-in, written for this project, for the VuDroid PDF renderer (org.vudroid), since no
// registry serves that library. It renders nothing; this marks the PDF codec for DecodeServiceBase.
package org.vudroid.pdfdroid.codec;

public class PdfContext {
}
