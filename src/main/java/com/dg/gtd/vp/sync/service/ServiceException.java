/*
 * A checked failure of a cloud service call, with or without its cause.
 */
package com.dg.gtd.vp.sync.service;

/** A cloud service call failed. */
public class ServiceException extends Exception {

    public ServiceException(String message) {
        super(message);
    }

    public ServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
