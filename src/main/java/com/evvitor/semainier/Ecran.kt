package com.evvitor.semainier

import java.time.LocalDate

/** Les écrans de l'application ; [AppEtat.aller] passe de l'un à l'autre. */
sealed class Ecran {
    data object Auth : Ecran()
    data object Accueil : Ecran()
    data object Semaine : Ecran()
    data object Activites : Ecran()
    data object Historique : Ecran()
    data object Famille : Ecran()
    data object Parametres : Ecran()
    data object Defis : Ecran()
    data class EnCours(val uuid: String) : Ecran()
    data class Termine(val uuid: String) : Ecran()
    data class DetailActivite(val id: Int) : Ecran()

    /** Formulaire d'un moment : existant ([uuid]), ou nouveau sur un [jour] ou d'après une activité. */
    data class FormMoment(val uuid: String? = null, val jour: LocalDate? = null, val activiteId: Int? = null) : Ecran()
}
