/*
 * Launches the Capacitor web app with the BssidReader native plugin registered.
 */
package com.garvenia.keeper;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;
import com.garvenia.plugins.BssidReaderPlugin;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registration must precede super.onCreate, which builds the bridge.
        registerPlugin(BssidReaderPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
