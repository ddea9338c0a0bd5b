// Small working stand-in, written for this project, for the xUtils library's DbException
// (com.lidroid.xutils), since no registry serves that library.
package com.lidroid.xutils.exception;

/**
 * Only a no-argument constructor here; xUtils's DbException also takes a message or a cause.
 */
public class DbException extends Exception {
}
