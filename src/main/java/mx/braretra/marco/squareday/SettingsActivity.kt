/*
 * Settings screen with an up arrow in its action bar.
 */
package mx.braretra.marco.squareday

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/**
 * Hosts SettingsFragment.
 */
class SettingsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // On recreation the fragment manager restores the fragment itself, so adding it only on a
        // fresh start keeps a single copy.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                    .replace(android.R.id.content, SettingsFragment())
                    .commit()
        }
    }
}
