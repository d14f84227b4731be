package de.vellerex.burghunt.app.data

/** Ein abgewiesener Aufruf mit optionalem maschinenlesbarem Code. */
class ApiFailure(message: String, val code: String? = null) : Exception(message)
