package com.talnevex.sdk.exceptions

class ContextExpiredException(message: String = "The context is no longer available") : Exception(message)
