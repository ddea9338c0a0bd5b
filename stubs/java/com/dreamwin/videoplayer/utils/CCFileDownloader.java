// Empty stand-in, written for this project, for the CCFileDownloader class of the
// com.dreamwin video player library, since no registry serves that library. The app only
// declares a field of this type.
package com.dreamwin.videoplayer.utils;

public class CCFileDownloader {
}
