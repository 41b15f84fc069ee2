package com.talnevex.sdk.exceptions

class MassiveUnknownStateException(message: String = "Unknown Massive state") : Exception(message)
