/*
 * Lists the logins of all accounts stored in AppSettings so the user can choose one for PIN
 * recovery. When the host advances, the choice is reported through onChoose.
 */
package com.zenlero.cloudmanager.pinrecoveryfragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zenlero.cloudmanager.R
import com.zenlero.cloudmanager.adapters.RecoveryAccountPickAdapter
import com.zenlero.cloudmanager.utils.AppSettings

class PinRecoveryChooseAccountFragment : PinRecoveryAbstractFragment()
{
    private val TAG = PinRecoveryChooseAccountFragment::class.qualifiedName

    private lateinit var recoveryAccountPickAdapter: RecoveryAccountPickAdapter

    /**
     * Set by the host; it receives the email that the adapter reports as selected.
     */
    var onChoose: (String) -> Unit = {}

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.pin_revovery_choose_account_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Without an attached activity the adapter is never created, and onNext would then throw
        // because the lateinit field is unset.
        val context = activity
        context ?: return

        val appSettings = AppSettings.getInstance(context)
        requireView().findViewById<RecyclerView>(R.id.account_list).apply {
            setHasFixedSize(false)
            layoutManager = LinearLayoutManager(context)
        }

        recoveryAccountPickAdapter = RecoveryAccountPickAdapter(context,
                appSettings.accounts.map { accountData -> accountData.login }.toMutableList())
        requireView().findViewById<RecyclerView>(R.id.account_list).adapter = recoveryAccountPickAdapter
    }

    override fun onNext(): Boolean
    {
        // After passing the choice to onChoose it returns false, unlike the base default of true.
        onChoose(recoveryAccountPickAdapter.getSelectedEmail())
        return false
    }

    override fun onStart() {
        super.onStart()
        // Each time this step starts, it asks the host to show the bottom controls.
        onShowBottomControls(true)
    }
}
