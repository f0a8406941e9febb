package com.velrotor.reader.exception;

/**
 * Thrown when the application's resources or preferences are not set up for a feature the code
 * was asked to use, e.g. a missing customer prefix or a feed URL that is not configured.
 * <p>
 * Unchecked: StringHelper.getCustomerPrefix and its callers throw it without declaring it.
 */
public class InvalidConfigurationException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public InvalidConfigurationException(String message) {
        super(message);
    }
}
