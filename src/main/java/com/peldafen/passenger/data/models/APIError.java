/*
 * Holds the fields of a backend error in an exception, so it can travel through the
 * onError(Throwable) callbacks; every field is null until set.
 */
package com.peldafen.passenger.data.models;

/**
 * Error object the backend sends as {"error": {...}}; the rest adapter decodes failed responses
 * into it.
 */
public class APIError extends Exception {

    private String name;
    /**
     * Both are boxed, so an absent status or statusCode stays null instead of reading as zero.
     */
    private Integer status;
    private Integer statusCode;
    private String message;
    private String code;
    private String nextPossibility;

    public APIError() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public Integer getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(Integer statusCode) {
        this.statusCode = statusCode;
    }

    /**
     * Returns this field, not the exception's own message, which no constructor here sets; it is
     * null until setMessage runs.
     */
    @Override
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getNextPossibility() {
        return nextPossibility;
    }

    public void setNextPossibility(String nextPossibility) {
        this.nextPossibility = nextPossibility;
    }
}
