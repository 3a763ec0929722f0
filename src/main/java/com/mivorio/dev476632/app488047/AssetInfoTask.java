/*
 * Acts as the TrackInfoTask for bundled assets: its background step closes every descriptor it is
 * given and returns ListenerStats.empty() as its result.
 */
package com.mivorio.dev476632.app488047;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/**
 * A bundled file has no server stats to show; the descriptor the caller opened is closed.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    public AssetInfoTask(TrackInfoTask.Listener listener) {
        super(listener);
    }

    @Override
    protected ListenerStats doInBackground(AssetFileDescriptor... descriptors) {
        for (AssetFileDescriptor descriptor : descriptors) {
            try {
                descriptor.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return ListenerStats.empty();
    }
}
