package com.zenlero.cloudmanager.easywififragments

import com.zenlero.cloudmanager.R

class EasyWifiSmartLockResetStep3 : EasyWifiInfoStepAbstract(R.layout.easywifi_smartlock_reset_step3, true)
