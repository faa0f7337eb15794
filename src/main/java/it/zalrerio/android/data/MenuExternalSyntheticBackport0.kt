package it.zalrerio.android.data

class MenuExternalSyntheticBackport0 {
}
