/*
 * An IOException that carries a numeric status plus an error code, which also serves as its
 * message.
 */
package com.example.entregaoracullos10

import java.io.IOException

class ApiFailure(val status: Int, val code: String) : IOException(code)
