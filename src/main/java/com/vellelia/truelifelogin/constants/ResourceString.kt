package com.vellelia.truelifelogin.constants

class ResourceString {

    companion object {
        /**
         * Resource names looked up by string; changing a value needs a matching resource name.
         */
        const val clientId               = "trueid_client_id"
        const val clientFlow             = "trueid_client_flow"
        const val clientSchemeForSdk     = "trueid_client_scheme_for_sdk"
    }
}
