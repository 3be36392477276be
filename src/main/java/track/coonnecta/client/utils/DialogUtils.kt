/*
 * Bluetooth helpers: one shows a dialog whose two buttons run caller-supplied callbacks, and the
 * other reports whether the default Bluetooth adapter is switched on.
 */
package track.coonnecta.client.utils

import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.content.Context
import track.coonnecta.client.R

object DialogUtils {

    fun showBluetoothDialog(context: Context, msg: String, onPositiveClick: () -> Unit, onNegativeClick: () -> Unit) {
        val builder = AlertDialog.Builder(context)
        builder.setTitle("Bluetooth")
        builder.setMessage(msg)
        builder.setPositiveButton(R.string.bluetooth_enabled_dialog_yes) { _, _ ->
            onPositiveClick()
        }
        builder.setNegativeButton(R.string.bluetooth_enabled_dialog_no) { _, _ ->
            onNegativeClick()
        }
        // The back key and outside taps cannot dismiss the dialog, so one of the two callbacks
        // always runs.
        builder.setCancelable(false)
        builder.show()
    }

    fun isBluetoothEnabled(context: Context): Boolean {
        // A device without Bluetooth yields a null adapter, which is reported as disabled.
        val bluetoothAdapter: BluetoothAdapter = BluetoothAdapter.getDefaultAdapter() ?: return false
        return bluetoothAdapter.isEnabled
    }

}
