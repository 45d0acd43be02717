package com.zenlero.cloudmanager.easywififragments

import com.zenlero.cloudmanager.R

class EasyWifiDoorbellResetStep3 : EasyWifiTuyaResetStepAbstract(R.layout.easywifi_doorbell_reset_step3)
