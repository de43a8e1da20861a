/*
 * Hosts the Flutter UI as an Android activity and passes engine setup straight to the default
 * implementation.
 */
package com.velbetra.medicalaid

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

class MainActivity: FlutterActivity() {
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
    }
}
