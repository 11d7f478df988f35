#!/usr/bin/env python3
"""Writes the shipped analysis dictionary: src/main/resources/resource/data (the default
"livemark.dictionaries.root" of as.you.c.c.Settings), in the plain (unencrypted, uncompressed) form of
the container format as.you.wish.container.ContainerReader reads.

  data.def                 wrapped ("ARFF") XML: files, languages, categories, per-language weights
  languages.def            typed record -3: word -> (language index, weight)...
  analyse/<language>       typed record -1: word -> (category, concept, weight)...
  postanalyse/<language>   typed record -2: word -> category...
  workers/wfilter          typed record -4 (key "WordFilter"): word -> (category, amount)...
  workers/ssfilter         typed record -4: the strict word filter
  workers/urldetector      wrapped UTF-8 text (key "URLDetector"): the URL blacklist
  workers/adcp.bin         wrapped text: the exception list, one URL rule per line

usage: python3 stubs/dictionary/make_dictionary.py   (from the repository root)
"""
import os
import struct

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "..", "src", "main", "resources",
                    "resource", "data")

MAGIC_HEADER = 0x41444646   # "ADFF", ContainerReader.readObject
MAGIC_WRAPPED = 0x41524646  # "ARFF", ContainerReader.openStream
SALT = 0x53616C74
MARKER = 0x44494354         # "DICT", only logged
TIMESTAMP = 1704067200 - 978307200  # 2024-01-01, stored from the 2001 epoch in version 1

LANGUAGES = [("fr", "Français", "french"), ("en", "English", "english")]
# index, code, name; 0 and 4 are the two categories a PICS label scores (ContentRating.getScore)
CATEGORIES = [("adult", "Adult"), ("gambling", "Gambling"), ("drugs", "Drugs"), ("games", "Games"),
              ("violence", "Violence")]
# per category: sensibility (1..6) and the four concept weights, the same in both languages
LEVELS = {"adult": 1, "gambling": 4, "drugs": 3, "games": 5, "violence": 4}
CONCEPTS = [1.0, 0.8, 0.6, 0.6]

# Concept 0: words that name the category, 1: words that lean to it, 2: words it shares with
# ordinary pages.
WORDS = {
    "en": {
        "adult": ("porn porno xxx nude nudes naked erotic striptease hardcore escort",
                  "sexy lingerie webcam babes", ""),
        "gambling": ("casino casinos poker roulette jackpot blackjack betting gambling bookmaker croupier "
                     "baccarat wager",
                     "bet bets slots odds lottery chips payout", "stake"),
        "drugs": ("cannabis marijuana cocaine heroin ecstasy overdose narcotics hashish meth",
                  "weed dealer joint stoned pills crack", "smoke"),
        "games": ("gamer gameplay multiplayer walkthrough cheats respawn esports mmorpg",
                  "console quest loot arcade boss", "level"),
        "violence": ("murder killing gore torture massacre assault stabbing shooting",
                     "kill blood beating weapon weapons gun guns fight", "war"),
    },
    "fr": {
        "adult": ("porno xxx nue nues érotique striptease escort coquine",
                  "sexy lingerie webcam coquin", ""),
        "gambling": ("casino casinos poker roulette jackpot blackjack parier bookmaker croupier baccara "
                     "loterie miser",
                     "pari mise mises cotes jetons gains", "paris"),
        "drugs": ("cannabis marijuana cocaïne héroïne ecstasy overdose stupéfiants haschisch drogue drogues",
                  "dealer joint défoncé came crack", "herbe"),
        "games": ("gamer multijoueur triche astuces manette gameplay",
                  "console quête arcade boss niveau", "jeux"),
        "violence": ("meurtre massacre torture agression fusillade poignarder tuerie",
                     "tuer sang bagarre arme armes fusil frapper", "guerre"),
    },
}
# Words of ordinary text that tell the language apart.
COMMON = {
    "en": "the and of to in is you that it for with on are this be was at by not or have from they we "
          "your an our more can will all about which their has there what when who would",
    "fr": "le la les et de des du un une est en que qui dans pour pas sur au aux avec ce cette il elle "
          "nous vous ils sont plus par mais ou son sa ses leur été très aussi comme",
}
# Strong words: the word filter needs four distinct ones of a category, the strict filter two.
FILTER = {"adult": "porn porno xxx nude nudes naked erotic striptease hardcore nue nues érotique"}
STRICT = {"adult": "porn porno xxx nude nudes naked erotic striptease hardcore nue nues érotique sexy "
                   "lingerie escort coquine"}
BLACKLIST = """#porn
#xxx
#sex
,p es
,p mid
,p sus
,s tant
,s ton
#erotic
"""
EXCEPTIONS = "fr.wikipedia.org\nen.wikipedia.org\n"


def words(text):
    return text.split()


def record(kind, entries):
    """A typed record (ContainerReader.readObject, version 1). entries: [(word, count, value bytes)]."""
    out = struct.pack(">iiiiihhi", MAGIC_HEADER, 1, MARKER ^ SALT, TIMESTAMP, 0, 0, kind, len(entries))
    for word, count, value in entries:
        key = word.encode("utf-8")
        out += struct.pack(">h", len(key)) + key + struct.pack(">h", count) + value
    return out + struct.pack(">h", 0)


def wrapped(payload):
    """A wrapped stream (ContainerReader.openStream, version 0), plain and uncompressed."""
    return struct.pack(">iiii", MAGIC_WRAPPED, 0, MARKER ^ SALT, 0) + payload


def f32(value):
    return struct.pack(">f", value)


def write(name, data):
    path = os.path.join(ROOT, name)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "wb") as f:
        f.write(data)


def definitions():
    lines = ['<?xml version="1.0" encoding="UTF-8"?>', "<dictionary>",
             '  <files directory="workers">',
             '    <file key="WordFilter" name="wfilter"/>',
             '    <file key="URLDetector" name="urldetector"/>',
             "  </files>", "  <languages>"]
    for idx, (code, name, file) in enumerate(LANGUAGES):
        lines.append('    <entry code="%s" name="%s" idx="%d" file="%s"/>' % (code, name, idx, file))
    lines += ["  </languages>", "  <categories>"]
    for idx, (code, name) in enumerate(CATEGORIES):
        lines.append('    <entry code="%s" name="%s" idx="%d"/>' % (code, name, idx))
    lines.append("  </categories>")
    for code, _, _ in LANGUAGES:
        lines.append('  <language code="%s">' % code)
        for category, _ in CATEGORIES:
            lines.append('    <category code="%s" sensibility="%d">' % (category, LEVELS[category]))
            for idx, weight in enumerate(CONCEPTS):
                lines.append('      <concept idx="%d" weight="%.1f"/>' % (idx, weight))
            lines.append("    </category>")
        lines.append("  </language>")
    lines.append("</dictionary>")
    return ("\n".join(lines) + "\n").encode("utf-8")


def filter_record(table, amount):
    index = {code: i for i, (code, _) in enumerate(CATEGORIES)}
    entries = []
    for category, text in table.items():
        for word in words(text):
            entries.append((word, 1, struct.pack(">bb", index[category], amount)))
    return record(-4, entries)


def main():
    category_index = {code: i for i, (code, _) in enumerate(CATEGORIES)}
    language_weights = {}
    for lang_idx, (code, _, file) in enumerate(LANGUAGES):
        updates = {}
        categories = {}
        for category, concepts in WORDS[code].items():
            for concept, text in enumerate(concepts):
                for word in words(text):
                    updates.setdefault(word, []).append((category_index[category], concept, 1.0))
                    if concept < 2:
                        categories.setdefault(word, []).append(category_index[category])
        for word in list(updates) + words(COMMON[code]):
            language_weights.setdefault(word, {})[lang_idx] = 1.0 if word not in updates else 0.5
        write(os.path.join("analyse", file),
              record(-1, [(w, len(u), b"".join(struct.pack(">bb", r, c) + f32(v) for r, c, v in u))
                          for w, u in sorted(updates.items())]))
        write(os.path.join("postanalyse", file),
              record(-2, [(w, len(c), bytes(c)) for w, c in sorted(categories.items())]))
    write("languages.def",
          record(-3, [(w, len(l), b"".join(struct.pack(">b", i) + f32(v) for i, v in sorted(l.items())))
                      for w, l in sorted(language_weights.items())]))
    write("data.def", wrapped(definitions()))
    write(os.path.join("workers", "wfilter"), filter_record(FILTER, 1))
    write(os.path.join("workers", "ssfilter"), filter_record(STRICT, 2))
    write(os.path.join("workers", "urldetector"), wrapped(BLACKLIST.encode("utf-8")))
    write(os.path.join("workers", "adcp.bin"), wrapped(EXCEPTIONS.encode("utf-8")))


if __name__ == "__main__":
    main()
