/*
 * Describes a frame animation. The frame names come from a comma-separated filePaths attribute and
 * become absolute paths only when read.
 */
package com.ralvavan.dp.reader.model.layoutelements;

import com.ralvavan.dp.reader.model.LayoutElementDescription;

import java.util.ArrayList;
import java.util.List;

/**
 * A frame animation: images of the document folder shown one after another on a media channel.
 */
@SuppressWarnings("serial")
public class LEAnimatedImageDescription extends LayoutElementDescription {

    private String _channel = "default";
    private List<String> _filePaths = new ArrayList<String>();
    /**
     * Each frame lasts 500 ms unless frameMsDuration is given; autoStart and loop default to
     * false.
     */
    private long _frameMsDuration = 500;
    private boolean _autoStart;
    private boolean _loop;

    public String getChannel() {
        return _channel;
    }

    /**
     * @return the absolute paths of the frames
     */
    public List<String> getFilePaths() {
        // Builds a new list on each call, so resolution follows the document open at that moment.
        // Items are not trimmed.
        List<String> paths = new ArrayList<String>();
        for (String filePath : _filePaths) {
            paths.add(resolvePath(filePath));
        }
        return paths;
    }

    public long getFrameMsDuration() {
        return _frameMsDuration;
    }

    public boolean isAutoStart() {
        return _autoStart;
    }

    public boolean isLoop() {
        return _loop;
    }
}
