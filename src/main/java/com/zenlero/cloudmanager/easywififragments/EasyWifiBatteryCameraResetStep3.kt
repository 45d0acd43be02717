package com.zenlero.cloudmanager.easywififragments

import com.zenlero.cloudmanager.R

class EasyWifiBatteryCameraResetStep3 : EasyWifiTuyaResetStepAbstract(R.layout.easywifi_battery_camera_reset_step3)
