/*
 * Main-looper callback for getAllTitles; titles is null whenever the request failed.
 */
package com.ralvavan.dp.connection.listener.title;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.TitleInfo;

import java.util.List;

public interface AllTitlesListener {

    void onAllTitlesFinished(List<TitleInfo> titles, ConnectionError error);
}
