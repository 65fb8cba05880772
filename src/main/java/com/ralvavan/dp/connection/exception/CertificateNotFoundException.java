package com.ralvavan.dp.connection.exception;

/**
 * The certificate needed to reach the kiosk server was not found.
 */
public class CertificateNotFoundException extends Exception {
}
