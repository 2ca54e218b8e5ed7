// Stand-in for the device that hosts the app: Robolectric (the app's host here) starts the stub server
// from stubs/server on 127.0.0.1, points ApiConfig at it by its setting (the system property
// entrega.api.baseUrl), starts the app from its launcher activity and leaves a PNG of the screen it
// shows (start-screen.png in the build folder). Run by the README's start command; not a test.
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubserver.MobileApiStub
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp")
class StartApp {
    @Test
    fun start() {
        val server = MobileApiStub()
        server.start(Integer.getInteger("stub.port", 0))
        System.setProperty("entrega.api.baseUrl", server.baseUrl)
        println("Stub server: ${server.baseUrl}")
        try {
            val context = RuntimeEnvironment.getApplication()
            val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
            @Suppress("UNCHECKED_CAST")
            val launcher = Class.forName(launch.component!!.className) as Class<android.app.Activity>
            val activity = Robolectric.buildActivity(launcher, launch).setup().get()
            shadowOf(Looper.getMainLooper()).idle()
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            val png = File(System.getProperty("screenshot.dir", "target"), "start-screen.png")
            png.parentFile.mkdirs()
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Started ${launcher.simpleName}; screen: ${png.absolutePath}")
        } finally {
            server.stop()
        }
    }
}
