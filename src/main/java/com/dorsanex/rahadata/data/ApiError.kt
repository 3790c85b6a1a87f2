package com.dorsanex.rahadata.data

// An API failure, carrying the response status code so callers can branch on it.
class ApiError(val code: Int, message: String) : Exception(message)
