package com.zenlero.cloudmanager

/**
 * Chooses a folder of the cloud account's tree, as ChooseParentActivity does for the local tree;
 * new and deleted folders go to the cloud. Result 3 carries the folder, 4 means none was chosen.
 */
class ChooseCloudParentActivity : ChooseParentActivity() {
	override val isCloud = true
}
