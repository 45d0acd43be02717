package com.zenlero.cloudmanager.easywififragments

import com.zenlero.cloudmanager.R

class EasyWifiSmartHubConnectStep3 : EasyWifiTuyaResetStepAbstract(R.layout.easywifi_smarthub_connect_step3)
