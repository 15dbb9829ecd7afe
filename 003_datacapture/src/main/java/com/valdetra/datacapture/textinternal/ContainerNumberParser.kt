package com.valdetra.datacapture.textinternal

import java.util.regex.Pattern

/**
 * Utility object for parsing and extracting container number IDs from structured code text.
 * Applies regex patterns and OCR character corrections to validate and clean container identifiers.
 */
object ContainerNumberParser {
    // Regex for the full container ID including the size/type code.
    val CONTAINER_ID_REGEX: Regex =
        "^[A-Z]{3}[U,J,Z][0-9]{6}[0-9]{1}(2|4|L|M)(2|5)(G|V|P|S|R|U|K|H|W|N|A|B)\\d\$".toRegex()

    // Short variant of the container ID (without the size/type code).
    val SHORT_CONTAINER_ID_REGEX: Regex = "^[A-Z]{3}[U,J,Z][0-9]{7}\$".toRegex()

    // Regex representing a 7-digit sequence.
    val NUMBER_ID_REGEX: Regex = "^[0-9]{7}\$".toRegex()

    // Pattern for a full container ID including the size/type code.
    val fullPattern: Pattern =
        Pattern.compile("[A-Z]{3}[U,J,Z][0-9]{6}[0-9]{1}(2|4|L|M)(2|5)(G|V|P|S|R|U|K|H|W|N|A|B)\\d")

    // Pattern for a container ID without the size/type code. (ABCU0000000)
    val halfPattern: Pattern = Pattern.compile("[A-Z]{4}[0-9]{7}")

    // Pattern for the owner code followed by the first two digits. (ABCU00)
    val companyPattern: Pattern = Pattern.compile("[A-Z]{4}[0-9]{2}")

    // Pattern for the container weight (size/type) code. (22G1)
    val weightPattern: Pattern =
        Pattern.compile("(2|4|L|M)(2|5)(G|V|P|S|R|U|K|H|W|N|A|B)\\d")

    /**
     * Extracts and formats a valid container number from the raw container result string.
     */
    fun extractContainerNumber(containerResult: String): String {
        // These local copies shadow the shared patterns. Each call creates its own Matcher, so no
        // match state is shared between calls.
        val fullPattern = fullPattern
        val halfPattern = halfPattern
        val companyPattern = companyPattern
        val weightPattern = weightPattern

        val fullIdMatcher = fullPattern.matcher(containerResult)
        val halfIdMatcher = halfPattern.matcher(containerResult)
        val companyMatcher = companyPattern.matcher(containerResult)
        val weightMatcher = weightPattern.matcher(containerResult)

        // Return the complete ID directly if it matches full pattern
        if (fullIdMatcher.find()) {
            // A full ID found anywhere in the text wins, and any surrounding characters are
            // dropped.
            return containerResult.substring(fullIdMatcher.start(), fullIdMatcher.end())
        }

        // Return the half ID (owner code, serial number and check digit) directly if matching
        if (halfIdMatcher.find()) {
            return containerResult.substring(halfIdMatcher.start(), halfIdMatcher.end())
        }

        // Assemble ID segments manually if company code is found
        if (companyMatcher.find()) {
            // This branch is reached only when the text holds no complete 11-character ID, but
            // four letters followed by two digits are present.
            val actualCompanyCode =
                containerResult.substring(companyMatcher.start(), companyMatcher.end())
            var actualContainerCode: String
            val cleanedDigits: String
            val weight: String

            // Length handling for different format variations
            actualContainerCode = if (containerResult.length > 15) {
                containerResult.substring(0, 15)
            } else if (containerResult.length > 11 && containerResult.length < 15) {
                containerResult.substring(0, 11)
            } else {
                containerResult
            }

            if (weightMatcher.find(companyMatcher.start())) {
                // Determine structure based on weight marker location, from the owner code on
                weight = containerResult.substring(weightMatcher.start(), weightMatcher.end())
                // When a size/type code is found, the candidate is taken from the owner code
                // through the end of that code. This replaces the length-based cut above.
                actualContainerCode =
                    containerResult.substring(companyMatcher.start(), weightMatcher.end())
            } else {
                weight = ""
            }

            // Lengths 11 and 15 fit an ID with or without the size/type code, so they go through
            // the common normalization step.
            if (actualContainerCode.length == 11 || actualContainerCode.length == 15) {
                return normalizeContainerCode(actualContainerCode)
            } else {
                // Clean container number digits and replace common OCR junk characters. The
                // matcher's end indexes the whole text, so it is taken from where the cut starts.
                actualContainerCode = actualContainerCode.substring(
                    companyMatcher.end() - containerResult.indexOf(actualContainerCode)
                )
                // The size/type code is removed before the letters are mapped to digits, so its
                // letters are not turned into digits. It is then appended back unchanged.
                cleanedDigits =
                    actualContainerCode.replace(weight, "").replace("O", "0").replace("I", "1")
                        .replace("I", "1").replace("K", "5")
                        .replace("G", "6").replace("C", "5").replace("L", "1").replace("B", "8")
                        .replace("g", "9")

                // The result has no fixed length and is not checked against the ID pattern here.
                return actualCompanyCode + cleanedDigits + weight
            }
        }

        // If nothing matched, the input is returned unchanged. Callers check the result against
        // the ID regexes.
        return containerResult
    }

    /**
     * Applies custom conversion mapping to refine a scanned 11- or 15-character container sequence.
     */
    fun normalizeContainerCode(containerResult: String): String {
        val weightPattern = weightPattern
        // The input must be at least 11 characters long, otherwise substring throws. The first
        // four characters are taken as the owner code without any correction.
        val owner = containerResult.substring(0, 4)
        val containerCodeStr = containerResult.substring(4, 11)
        var weight: String
        var containerCode: String

        // Extract weight segment based on regex matching
        val weightMatcher = weightPattern.matcher(containerResult)
        if (weightMatcher.find()) {
            weight = containerResult.substring(
                weightMatcher.start(),
                weightMatcher.end()
            )
            // Only the seven serial and check characters are kept. Removing the size/type code
            // from them changes them only if that code appears inside the serial.
            containerCode = containerCodeStr.replace(weight, "")
        } else {
            if (containerResult.length < 15) {
                weight = ""
                containerCode = containerCodeStr
            } else {
                // In a 15-character input where no size/type code matched, the last four
                // characters are still treated as that code and cleaned below.
                weight = containerResult.substring(11)
                containerCode = containerCodeStr
            }
        }

        // These are likely OCR confusions between letters and digits, applied only to the serial
        // part. For example, "O12B456" becomes "0128456".
        val cleanedContainerCode = containerCode.replace("O", "0").replace("i", "1")
            .replace("I", "1").replace("K", "5").replace("G", "6")
            .replace("C", "5").replace("L", "1").replace("B", "8").replace("g", "9")
            .replace("E", "5")
        containerCode = cleanedContainerCode

        if (weight.isNotEmpty()) {
            // This matcher searches the whole input again. It finds a code only if the first
            // search did, so the cleanup path runs only for a tail taken by position.
            val containerWeightMatcher = weightPattern.matcher(containerResult)
            if (containerWeightMatcher.find()) {
                weight = containerResult.substring(
                    containerWeightMatcher.start(),
                    containerWeightMatcher.end()
                )
            } else {
                val cleanedWeight =
                    weight.replace("Z", "2").replace("D", "5").replace("Z", "2").replace("E", "5")
                weight = cleanedWeight
                val cleanedWeightMatcher = weightPattern.matcher(weight)
                if (cleanedWeightMatcher.find()) {
                    weight = weight.substring(
                        cleanedWeightMatcher.start(),
                        cleanedWeightMatcher.end()
                    )
                } else if (weight.length > 4) {
                    // If the cleaned tail still does not match, it is cut to four characters and
                    // kept.
                    weight = weight.substring(0, 4)
                }
            }
        }

        return owner + containerCode + weight
    }

    /**
     * Filters candidates and trims each one to its owner code or weight code segment.
     */
    fun filterCandidates(containerValues: List<String>): ArrayList<String> {
        val companyPattern = companyPattern
        val weightPattern = weightPattern

        // Skip values of three characters or fewer.
        val refinedcontainerValues =
            containerValues.filter { it.length > 3 }.toCollection(ArrayList<String>())
        val tempList = ArrayList<String>()

        // If a string looks like an ID, strip out prefix/suffix artifacts.
        for (s in refinedcontainerValues) {
            val companyMatcher = companyPattern.matcher(s)
            val weightMatcher = weightPattern.matcher(s)
            // For a token longer than 7 characters, the text before the owner code and after the
            // size/type code is cut away. Only a size/type code from the owner code on counts.
            if (s.length > 7 && companyMatcher.find() && weightMatcher.find(companyMatcher.start())) {
                tempList.add(s.substring(companyMatcher.start(), weightMatcher.end()))
            } else if (s.length > 7 && companyMatcher.find()) {
                tempList.add(s.substring(companyMatcher.start()))
            } else if (s.length < 7 && weightMatcher.find()) {
                tempList.add(s.substring(weightMatcher.start(), weightMatcher.end()))
            } else {
                tempList.add(s)
            }
        }
        return tempList
    }

    /**
     * Takes a sequence of refined tokens from an image and merges them to form the final container number.
     */
    fun recognizeContainerNumber(refinedcontainerValues: ArrayList<String>): String {
        var containerNumberCleaned = ""
        for (str in refinedcontainerValues) {
            // The tokens are joined in list order, so the caller's order decides how the ID is
            // assembled.
            containerNumberCleaned += str
        }

        if (!CONTAINER_ID_REGEX.matches(containerNumberCleaned)) {
            if (SHORT_CONTAINER_ID_REGEX.matches(containerNumberCleaned)) {
                // This condition can never be true, because a short-ID match is always exactly 11
                // characters. Such matches pass through unchanged.
                if (containerNumberCleaned.length >= 12) {
                    containerNumberCleaned = extractContainerNumber(containerNumberCleaned)
                }
            } else if (containerNumberCleaned.length == 11 || containerNumberCleaned.length == 15) {
                containerNumberCleaned = normalizeContainerCode(containerNumberCleaned)
            } else {
                containerNumberCleaned = extractContainerNumber(containerNumberCleaned)
            }
        }

        // Strip all lowercase characters from the result
        containerNumberCleaned = Pattern.compile("[a-z]").matcher(containerNumberCleaned)
            .replaceAll("")

        // Return cleaned value if valid, or fall back to empty string
        return if (CONTAINER_ID_REGEX.matches(containerNumberCleaned) || SHORT_CONTAINER_ID_REGEX.matches(
                containerNumberCleaned
            )
        ) {
            // Only a full or short ID is returned. Any other result becomes an empty string.
            containerNumberCleaned
        } else {
            ""
        }
    }
}
