/*
 * Common base type for the password restore fragments. It adds nothing to Fragment.
 */
package com.zenlero.cloudmanager.restorepasswordfragments

import androidx.fragment.app.Fragment

abstract class RestorePasswordFragmentAbstract : Fragment()
