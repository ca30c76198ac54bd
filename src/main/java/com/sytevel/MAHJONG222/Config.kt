/*
 * Reads the env file from the /assets directory into a shared Dotenv.
 */
package com.sytevel.MAHJONG222

import io.github.cdimascio.dotenv.Dotenv
import io.github.cdimascio.dotenv.dotenv

object Config {
    val env: Dotenv = dotenv {
        directory = "/assets"
        filename = "env"
    }
}
