/*
 * Asserts nothing and only lets a person see the launcher screen after capture and sync have run,
 * as the class comment describes.
 */
package com.soltanix.rocasms

import android.Manifest
import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app under Robolectric, its host here (see README): the host's part, two payment SMS
 * delivered as the phone does, then the manifest's launcher activity. Prints what the screen
 * shows and saves it as target/start-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        AppHost.start()
        shadowOf(app).grantPermissions(Manifest.permission.RECEIVE_SMS)
        AppHost.receiveSms("MTNMoMo", "Paiement 15000 F de KOFFI Jean (22997123456). ID: 8123456789. Message: CMD2041")
        AppHost.receiveSms("MOOVMONEY", "Vous avez recu 5.000 FCFA de ADJOVI Marc 22995001122. Ref: MV240019.")
        // Waiting here means the screen is built only after the sync work has finished.
        AppHost.awaitSync()

        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(launch.component!!.className) as Class<Activity>
        // setup() takes the activity through create, start and resume, so the decor view is laid
        // out and has a size for the bitmap.
        val root = Robolectric.buildActivity(launcher, launch).setup().get().window.decorView

        // Walks the views depth-first and prints a TextView when its own visibility is VISIBLE,
        // even if a parent is hidden.
        fun show(view: View) {
            if (view is TextView && view.visibility == View.VISIBLE) println(view.text)
            if (view is ViewGroup) for (i in 0 until view.childCount) show(view.getChildAt(i))
        }
        show(root)

        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The path is relative to the working directory, and its target folder must already exist
        // for the stream to open.
        File("target/start-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen saved to target/start-screen.png")
        AppHost.stop()
    }
}
