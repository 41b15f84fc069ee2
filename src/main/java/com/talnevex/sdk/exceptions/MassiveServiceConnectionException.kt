package com.talnevex.sdk.exceptions

class MassiveServiceConnectionException(message: String = "Failed to connect to the Massive service") : Exception(message)
