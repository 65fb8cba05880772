package com.ralvavan.dp.connection.model;

/**
 * A category of the kiosk server (no category request is made by this library).
 */
public class CategoryInfo {
}
