package com.zenlero.cloudmanager.easywififragments

import com.zenlero.cloudmanager.R

class EasyWifiBatteryCameraResetStep3 : EasyWifiInfoStepAbstract(R.layout.easywifi_battery_camera_reset_step3, true)
