/*
 * Hosts the main drawer-and-toolbar screen on top of the Navigation component, with nav_home as
 * the only top-level destination. onCreate wires the drawer to the nav controller and shows a
 * legacy-proofs item only when the deliveries table has a row without a trip_id. It fills the
 * drawer header from the "MyAppPrefs" preferences, schedules SyncWorker and routes some menu items
 * to custom handlers instead of plain navigation. The route and logout handlers do their database,
 * location and network work on an IO coroutine and move every toast and dialog change back to the
 * main thread.
 */
package com.example.entregaoracullos10

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Bundle
import android.util.Base64
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.res.ResourcesCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.DialogFragment
import androidx.navigation.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.navigateUp
import androidx.navigation.ui.onNavDestinationSelected
import androidx.navigation.ui.setupActionBarWithNavController
import androidx.navigation.ui.setupWithNavController

import com.example.entregaoracullos10.databinding.ActivityHomePageBinding
import com.example.entregaoracullos10.ui.LoadingDialogFragment
import com.example.entregaoracullos10.ui.home.HomeFragment
import com.google.android.material.navigation.NavigationView

import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import unnamed.DataManager
import unnamed.DatabaseHelper

import www.sanju.motiontoast.MotionToast
import www.sanju.motiontoast.MotionToastStyle

class NavBar : AppCompatActivity() {

    /**
     * Lists nav_home as the only top-level destination, so the drawer icon shows there and an up
     * arrow shows on every other destination; onSupportNavigateUp reuses it.
     */
    private lateinit var appBarConfiguration: AppBarConfiguration
    private var _binding: ActivityHomePageBinding? = null
    private lateinit var dataManager: DataManager
    private lateinit var dbHelper: DatabaseHelper
    /**
     * Throws if read before onCreate assigns _binding.
     */
    private val binding get() = _binding!!



    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        _binding = ActivityHomePageBinding.inflate(layoutInflater)
        // Created before the legacy-proofs query below, which reads through it, and kept for the
        // route builder.
        dbHelper = DatabaseHelper(this)
        setContentView(binding.root)
        setSupportActionBar(binding.appBarHomePage.toolbar)

        val drawerLayout: DrawerLayout = binding.drawerLayout
        val navView: NavigationView = binding.navView
        val navController = findNavController(R.id.nav_host_fragment_content_home_page)

        // If the restored controller is on nav_gallery, it pops back to nav_home; false keeps
        // nav_home itself on the stack.
        if (navController.currentDestination?.id == R.id.nav_gallery) {
            navController.popBackStack(R.id.nav_home, false)
        }

        // Configuração do AppBarConfiguration
        appBarConfiguration = AppBarConfiguration(
            setOf(
                R.id.nav_home,
            ),
            drawerLayout
        )

        // Configuração da toolbar e navegação
        setupActionBarWithNavController(navController, appBarConfiguration)
        navView.setupWithNavController(navController)

        val legacyProofsItem = navView.menu.findItem(R.id.nav_legacy_proofs)
        // Yields true when at least one delivery has a NULL trip_id; LIMIT 1 stops at the first
        // match and use closes the cursor even if moveToFirst throws.
        val hasLegacyProofs = dbHelper.readableDatabase.rawQuery(
            "SELECT 1 FROM deliveries WHERE trip_id IS NULL LIMIT 1",
            null
        ).use { it.moveToFirst() }
        legacyProofsItem.isVisible = hasLegacyProofs

        // Configuração manual do header
        val navHeaderView = navView.getHeaderView(0)
        val navHeaderImageView: ImageView = navHeaderView.findViewById(R.id.navHeaderImageView)
        val navHeaderTitleTextView: TextView = navHeaderView.findViewById(R.id.navHeaderTitleTextView)
        val navHeaderSubtitleTextView: TextView = navHeaderView.findViewById(R.id.navHeaderSubtitleTextView)
        val navHeaderVersionTextView: TextView = navHeaderView.findViewById(R.id.navHeaderVersionTextView)

        // Both keys are read only here; a missing name falls back to "Default Name", and a missing
        // or empty image leaves the header's layout image in place.
        val sharedPreferences = getSharedPreferences("MyAppPrefs", Context.MODE_PRIVATE)
        val responseName = sharedPreferences.getString("responseName", "Default Name")
        val responseImage = sharedPreferences.getString("responseImage", "")  // Base64 string

        navHeaderTitleTextView.text = responseName
        navHeaderSubtitleTextView.text = "Bem vindo, $responseName"
        navHeaderVersionTextView.text = getString(R.string.app_version_label, "1.6.11")

        if (!responseImage.isNullOrEmpty()) {
            // Base64.DEFAULT is the flag the stored string is decoded with.
            val bitmap = decodeBase64ToBitmap(responseImage)
            navHeaderImageView.setImageBitmap(bitmap)
        }

        dataManager = DataManager(this)
        // Runs on every onCreate, so each recreation of the activity calls schedule again.
        SyncWorker.schedule(this)




        // Configure menu item click listener
        navView.setNavigationItemSelectedListener { menuItem ->
            when (menuItem.itemId) {
                // Returning true marks the event handled without navigating; logout finishes
                // asynchronously in performLogout.
                R.id.nav_logout -> {
                    performLogout()
                    true
                }
                // Goes to nav_home first, because showLegacyProofs is only looked up on a
                // HomeFragment.
                R.id.nav_legacy_proofs -> {
                    if (navController.currentDestination?.id != R.id.nav_home) {
                        navController.navigate(R.id.nav_home)
                    }
                    drawerLayout.closeDrawers()
                    // Posting defers the lookup until after the pending navigation and drawer
                    // close, so HomeFragment can be attached under the nav host fragment; if none
                    // is found, the ?. chain makes this a no-op.
                    binding.root.post {
                        supportFragmentManager.primaryNavigationFragment?.childFragmentManager
                            ?.fragments
                            ?.filterIsInstance<HomeFragment>()
                            ?.firstOrNull()
                            ?.showLegacyProofs()
                    }
                    true
                }
                R.id.btnOpenGoogleMaps -> {
                    openGoogleMapsWithRoute()
                    false  // Leaves the item unselected
                }
                else -> {
                    // Navigates to the destination whose id matches the menu item id, which is why
                    // drawer menu ids line up with nav graph ids.
                    menuItem.onNavDestinationSelected(navController)
                    drawerLayout.closeDrawers()
                    true
                }
            }
        }
    } // Fecha onCreate

    // Opens Google Maps with a route from the current position through the stored recipients.
    fun openGoogleMapsWithRoute() {
        // Show a loading dialog or progress indicator to provide feedback to the user
        val dialog = LoadingDialogFragment()
        // The "LoadingDialog" tag is how the coroutine finds and dismisses this dialog at the end,
        // whichever branch ran.
        dialog.show(supportFragmentManager, "LoadingDialog")

        // Use coroutine to fetch location in background
        CoroutineScope(Dispatchers.IO).launch {
            // Any exception from FreshLocation.get is turned into null here, so it ends in the GPS
            // toast instead of failing the coroutine.
            val location = runCatching {
                FreshLocation.get(applicationContext)
            }.getOrNull()
            if (location != null) {
                // The origin is a "latitude,longitude" string, the same list type as the recipient
                // addresses, so all points share one list.
                val origin = "${location.latitude},${location.longitude}"

                val entregas = dbHelper.getUniqueRecipientData()

                if (entregas.isNotEmpty()) {
                    // Cria a rota encadeando origem → paradas → destino.
                    val routePoints: MutableList<String> = mutableListOf()
                    routePoints.add(origin)

                    entregas.forEach { delivery ->
                        val recipient = delivery.getJSONObject("recipient")
                        // Recipients whose coordinates don't resolve, or whose navigation text is
                        // empty, are skipped without a message.
                        val resolved = DestinationCoordinates.resolve(applicationContext, recipient)
                        val address = resolved?.navigation.orEmpty()
                        if (address.isNotEmpty()) {
                            routePoints.add(address)
                        }
                    }

                    // Size 1 means only the origin survived, e.g. deliveries exist but none
                    // resolved, which takes the "no valid address" branch.
                    if (routePoints.size > 1) {
                        val uriBuilder = Uri.parse("https://www.google.com/maps/dir/")
                            .buildUpon()
                            .appendQueryParameter("api", "1")
                            .appendQueryParameter("origin", routePoints.first())
                            .appendQueryParameter("destination", routePoints.last())
                            .appendQueryParameter("travelmode", "driving")

                        // With origin A and addresses B, C, D: destination is D and waypoints are
                        // "B|C"; with only B, the route is A to B and no waypoints parameter is
                        // added.
                        val intermediate = routePoints.drop(1).dropLast(1)
                        if (intermediate.isNotEmpty()) {
                            uriBuilder.appendQueryParameter("waypoints", intermediate.joinToString("|"))
                        }

                        val mapsUri = uriBuilder.build()
                        val mapIntent = Intent(Intent.ACTION_VIEW, mapsUri).apply {
                            // Restricts the intent to the Google Maps app instead of letting the
                            // system offer a browser.
                            setPackage("com.google.android.apps.maps")
                        }

                        // Starts the activity on the main thread
                        withContext(Dispatchers.Main) {
                            startActivity(mapIntent)
                        }
                    } else {
                        // Show a message that no addresses are available for route planning
                        runOnUiThread {
                            Toast.makeText(this@NavBar, "Nenhum endereço válido para a rota.", Toast.LENGTH_SHORT).show()
                        }
                    }
                } else {
                    // Handle the case where no deliveries are found
                    runOnUiThread {
                        Toast.makeText(this@NavBar, "Nenhuma parada disponível para a rota.", Toast.LENGTH_SHORT).show()
                    }
                }
            } else {
                // Toda interação com UI precisa ocorrer na Main thread.
                runOnUiThread {
                    Toast.makeText(
                        this@NavBar,
                        "Não foi possível obter uma posição GPS recente. Verifique a localização e tente novamente.",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }

            // Always dismiss the loading dialog in the main thread
            runOnUiThread {
                // The dialog is looked up by tag instead of using the local reference; this runs
                // after every branch above, including the one that opened Maps.
                val loadingDialog = supportFragmentManager.findFragmentByTag("LoadingDialog")
                if (loadingDialog is DialogFragment) {
                    loadingDialog.dismiss()
                }
            }
        }
    }

    private fun performLogout() {
        // The HTTP call runs on IO; toasts are posted to the main thread, while startActivity is
        // called straight from this coroutine.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val sessionToken = getSessionToken()
                val url = URL("${ApiConfig.baseUrl}/v1/mobile/auth/logout")
                val conn = url.openConnection() as HttpURLConnection

                conn.requestMethod = "POST"
                // The session token is sent as the connect.sid cookie value; the request body is
                // empty but doOutput still makes this a POST with a body stream.
                conn.setRequestProperty("Cookie", "connect.sid=$sessionToken")
                conn.setRequestProperty("Content-Type", "application/json")

                val postData = ByteArray(0)
                conn.doOutput = true
                conn.outputStream.write(postData)

                // Reading responseCode sends the request and waits for the status.
                when (conn.responseCode) {
                    200, 204 -> {
                        getSharedPreferences("MyAppPrefs", MODE_PRIVATE)

                        // Limpa o token de sessão
                        SessionStore.clear(this@NavBar)

                        runOnUiThread {
                            MotionToast.createColorToast(this@NavBar,"Sucesso", "Deslogado com sucesso",
                                MotionToastStyle.SUCCESS,
                                MotionToast.GRAVITY_BOTTOM,
                                MotionToast.LONG_DURATION,
                                ResourcesCompat.getFont(this@NavBar, www.sanju.motiontoast.R.font.helvetica_regular))
                        }
                        // NEW_TASK with CLEAR_TASK wipes the current task, so this screen is
                        // removed and back can't return to it after logout.
                        startActivity(Intent(this@NavBar, MainActivity::class.java).apply {
                            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                        })

                    }
                    // A 401 is handled like a successful logout: same toast, session cleared,
                    // return to MainActivity.
                    401 -> {

                        runOnUiThread {
                            MotionToast.createColorToast(
                                this@NavBar,
                                "Sucesso",
                                "Deslogado com sucesso",
                                MotionToastStyle.SUCCESS,
                                MotionToast.GRAVITY_BOTTOM,
                                MotionToast.LONG_DURATION,
                                ResourcesCompat.getFont(
                                    this@NavBar,
                                    www.sanju.motiontoast.R.font.helvetica_regular
                                )
                            )
                        }
                        getSharedPreferences("MyAppPrefs", MODE_PRIVATE)

                        // Limpa o token de sessão
                        SessionStore.clear(this@NavBar)

                        startActivity(Intent(this@NavBar, MainActivity::class.java).apply {
                            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                        })
                    }
                    else -> {
                        // Any other status keeps the stored session and stays on this screen.
                        runOnUiThread {
                            MotionToast.createColorToast(this@NavBar, "Erro", "Falha ao deslogar",
                                MotionToastStyle.ERROR,
                                MotionToast.GRAVITY_BOTTOM,
                                MotionToast.LONG_DURATION,
                                ResourcesCompat.getFont(this@NavBar, www.sanju.motiontoast.R.font.helvetica_regular))
                        }
                    }
                }

            } catch (e: Exception) {
                // Network or I/O failures, including a bad base URL, end here with the same error
                // toast as an unexpected status.
                e.printStackTrace()
                runOnUiThread {
                    MotionToast.createColorToast(this@NavBar, "Erro", "Falha ao deslogar",
                        MotionToastStyle.ERROR,
                        MotionToast.GRAVITY_BOTTOM,
                        MotionToast.LONG_DURATION,
                        ResourcesCompat.getFont(this@NavBar, www.sanju.motiontoast.R.font.helvetica_regular))
                }
            }
        }
    }


    private fun isNetworkConnected(): Boolean {
        val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connectivityManager.activeNetwork
        val capabilities = connectivityManager.getNetworkCapabilities(network)
        // True only for Wi-Fi or cellular transports; no active network gives null capabilities
        // and so false.
        return capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true ||
                capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true
    }

    private fun getSessionToken(): String? {
        // Returns null when SessionStore holds no token.
        return SessionStore.read(this)
    }

    override fun onSupportNavigateUp(): Boolean {
        val navController = findNavController(R.id.nav_host_fragment_content_home_page)
        // At nav_home, the top-level destination, navigateUp opens the drawer; elsewhere it pops
        // one destination, and super handles the rest.
        return navController.navigateUp(appBarConfiguration) || super.onSupportNavigateUp()
    }

    // Function to convert Base64 string to Bitmap
    private fun decodeBase64ToBitmap(base64Str: String): Bitmap {
        // Base64.decode throws IllegalArgumentException on malformed input, and onCreate does not
        // catch it.
        val decodedBytes = Base64.decode(base64Str, Base64.DEFAULT)
        return BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.size)
    }

    /**
     * Since super is not called, back never pops navigation destinations; even on a nested screen
     * the whole task goes to the background.
     */
    override fun onBackPressed() {
        // Moves the app to the background instead of closing the activity
        moveTaskToBack(true)
    }
}
