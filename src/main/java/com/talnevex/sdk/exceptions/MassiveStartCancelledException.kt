package com.talnevex.sdk.exceptions

class MassiveStartCancelledException(message: String = "Massive start was cancelled") : Exception(message)
