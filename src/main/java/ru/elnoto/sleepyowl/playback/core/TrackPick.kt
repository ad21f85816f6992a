package ru.elnoto.sleepyowl.playback.core

data class TrackPick(
  val language: String?,
  val name: String?,
  val codec: String?,
) {
  // Keeps items matching this language (or, without a language, this exact name),
  // then prefers a matching name over a matching codec.
  fun <T> bestOf(items: ArrayList<T>, describe: (T) -> TrackPick): T? {
    val described = items.map { item -> item to describe(item) }
    // Returns null when nothing passes the filter; on a tie the earliest item wins.
    return (
      described.filter { (_, pick) ->
        pick.language.equals(language, ignoreCase = true) ||
          (language == null && pick.name != null && pick.name == name)
      }
        .maxByOrNull { (_, pick) ->
          var score = 0
          // Name scores 4, so it outranks a codec match (2); two null values also count as a
          // match.
          if (pick.name == name) score += 4
          if (pick.codec.equals(codec, ignoreCase = true)) score += 2
          score
        }
      )?.first
  }
}
