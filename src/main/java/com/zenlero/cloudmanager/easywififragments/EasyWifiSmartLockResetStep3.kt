package com.zenlero.cloudmanager.easywififragments

import com.zenlero.cloudmanager.R

class EasyWifiSmartLockResetStep3 : EasyWifiTuyaResetStepAbstract(R.layout.easywifi_smartlock_reset_step3)
