package com.talnevex.sdk.exceptions

class MassiveStartException(message: String = "Failed to start Massive") : Exception(message)
