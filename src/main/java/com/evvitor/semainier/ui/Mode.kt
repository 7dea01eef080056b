/*
 * Lists three mode values that carry no data or behaviour.
 */
package com.evvitor.semainier.ui

internal enum class Mode { CONNEXION, CREATION, REJOINDRE }
