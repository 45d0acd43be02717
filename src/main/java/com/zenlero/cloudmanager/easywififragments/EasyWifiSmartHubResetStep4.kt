package com.zenlero.cloudmanager.easywififragments

import com.zenlero.cloudmanager.R

class EasyWifiSmartHubResetStep4 : EasyWifiInfoStepAbstract(R.layout.easywifi_smarthub_reset_step4)
