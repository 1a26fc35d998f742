# Game texts in four languages and the writer of the /Txt<n> resources.
# n: 0 English, 1 Deutsch, 2 Cestina, 3 Slovencina.
import os
import struct

TEXTS = {
    0: [
        "New game",
        "Continue",
        "Options",
        "High scores",
        "Story",
        "Exit",
        "Restart",
        "Hints",
        "Music",
        "",
        "",
        "Level 00",
        "Loading...",
        "Press fire",
        "Game over",
        "Enter your name",
        "Select level",
        "Bonus: ",
        "Total: ",
        "Do you want music?",
        "Back",
        "Yes",
        "No",
        "",
        "",
        "Use the left and right arrows to walk. The view moves along with you as you go.",
        "Stand in front of a ladder and press up or down to climb it.",
        "Press fire at the edge of a gap to place a ladder beside your feet and cross over.",
        "With a ladder charge, press fire in front of a step one tile high to place a ladder one row up.",
        "Press 0 to shoot while you have shots left. Pick-ups give you new shots.",
        "Touching an enemy costs one hit, and three hits cost a life. The deadly object kills you at once.",
        "Pits slow you down. Press down to drop through a pit to the row below.",
        "Stand on a teleport and press up to travel to the other teleport of its pair.",
        "Switches show you the exit, the crystals that are still left, or the enemies.",
        "Some crystals are hidden. Collect them to get a bonus at the end of the stage.",
        "Press * to move the view freely. Press * or fire to bring it back to you.",
        "Deep under the ground, a small explorer has lost the way back home. Eighteen "
        "caverns lie between him and the surface. He must climb up from cave to cave "
        "and find the exit of each one, collecting the shining crystals on the way. "
        "Where the path is broken, he can place ladders to cross gaps and reach higher "
        "steps. Strange creatures live in the dark, so he must avoid them or chase them "
        "off with a few shots. Good luck!",
        "At last the explorer climbs out of the final cavern and sees the sky again. "
        "Fresh air and warm sunshine greet him after the long way through the dark. "
        "All eighteen caverns are behind him. Congratulations, you have brought him "
        "safely to the surface!",
        "A small explorer went down into the caverns to look for rare crystals. While "
        "he was deep below, the way back fell in behind him. Now the only way home "
        "leads up through eighteen caverns to the surface. In each cavern he must find "
        "the exit. Ladders help him cross gaps and climb steps, teleports carry him "
        "across the cave, and switches show him what is hidden. Crystals bring extra "
        "points, but the creatures of the dark are dangerous. Help him reach the light "
        "again!",
    ],
    1: [
        "Neues Spiel",
        "Weiter",
        "Optionen",
        "Bestenliste",
        "Geschichte",
        "Beenden",
        "Neustart",
        "Hinweise",
        "Musik",
        "",
        "",
        "Level 00",
        "Lädt...",
        "Feuer drücken",
        "Spiel vorbei",
        "Name eingeben",
        "Level wählen",
        "Bonus: ",
        "Gesamt: ",
        "Möchtest du Musik hören?",
        "Zurück",
        "Ja",
        "Nein",
        "",
        "",
        "Mit den Pfeiltasten links und rechts gehst du. Die Ansicht folgt dir dabei.",
        "Stell dich vor eine Leiter und drück oben oder unten, um zu klettern.",
        "Drück Feuer am Rand einer Lücke. So legst du neben deinen Füßen eine Leiter über die Lücke.",
        "Hast du eine Leiterladung, drück Feuer vor einer Stufe von einem Feld Höhe. Die Leiter kommt eine Reihe höher.",
        "Mit der Taste 0 schießt du, solange du noch Schüsse hast. Fundstücke füllen die Schüsse auf.",
        "Berührst du einen Gegner, kostet das einen Treffer. Drei Treffer kosten ein Leben. Das tödliche Objekt tötet sofort.",
        "Gruben bremsen dich. Mit unten fällst du durch eine Grube in die Reihe darunter.",
        "Stell dich auf einen Teleporter und drück oben, um zu seinem Partner zu reisen.",
        "Schalter zeigen dir den Ausgang, die restlichen Kristalle oder die Gegner.",
        "Sammle die versteckten Kristalle. Am Ende des Levels bekommst du dafür einen Bonus.",
        "Mit der Taste * bewegst du die Ansicht frei. Mit * oder Feuer kehrt sie zurück.",
        "Tief unter der Erde hat ein kleiner Forscher den Weg nach Hause verloren. "
        "Zwischen ihm und der Oberfläche liegen achtzehn Höhlen. Er muss von Höhle zu "
        "Höhle nach oben klettern und in jeder den Ausgang finden. Unterwegs sammelt er "
        "funkelnde Kristalle. Wo der Weg unterbrochen ist, stellt er Leitern auf, um "
        "Lücken und Stufen zu überwinden. Im Dunkeln leben seltsame Wesen, denen er "
        "besser ausweicht. Viel Glück!",
        "Endlich klettert der Forscher aus der letzten Höhle und sieht wieder den "
        "Himmel. Frische Luft und warme Sonne begrüßen ihn nach dem langen Weg durch "
        "die Dunkelheit. Alle achtzehn Höhlen liegen hinter ihm. Herzlichen "
        "Glückwunsch, du hast ihn sicher an die Oberfläche gebracht!",
        "Ein kleiner Forscher stieg in die Höhlen hinab, um seltene Kristalle zu "
        "suchen. Doch tief unten wurde der Rückweg hinter ihm verschüttet. Nun führt "
        "der einzige Weg nach Hause durch achtzehn Höhlen hinauf an die Oberfläche. In "
        "jeder Höhle muss er den Ausgang finden. Leitern helfen ihm über Lücken und "
        "Stufen, Teleporter bringen ihn durch die Höhle, und Schalter zeigen, was "
        "verborgen ist. Kristalle bringen Extrapunkte, doch die Wesen der Dunkelheit "
        "sind gefährlich. Hilf ihm zurück ans Licht!",
    ],
    2: [
        "Nová hra",
        "Pokračovat",
        "Nastavení",
        "Nejlepší skóre",
        "Příběh",
        "Konec",
        "Začít znovu",
        "Nápověda",
        "Hudba",
        "",
        "",
        "Úroveň 00",
        "Nahrávám...",
        "Stiskni FIRE",
        "Konec hry",
        "Zadej své jméno",
        "Vyber úroveň",
        "Bonus: ",
        "Celkem: ",
        "Chceš hrát s hudbou?",
        "Zpět",
        "Ano",
        "Ne",
        "",
        "",
        "Šipkami doleva a doprava chodíš. Pohled se při tom posouvá za tebou.",
        "Postav se k žebříku a šipkou nahoru nebo dolů po něm šplhej.",
        "Na okraji díry stiskni FIRE. Vedle nohou se položí žebřík a po něm přejdeš na druhou stranu.",
        "Máš-li náboj žebříku, stiskni FIRE před schodem vysokým jedno pole. Žebřík se postaví o řadu výš.",
        "Klávesou 0 střílíš, dokud ti zbývají náboje. Sebrané předměty ti náboje doplní.",
        "Dotek nepřítele tě stojí jeden zásah. Tři zásahy stojí život. Smrtící předmět zabíjí hned.",
        "Jámy tě při chůzi zpomalují. Šipkou dolů jámou propadneš o řadu níž.",
        "Postav se na teleport a stiskni šipku nahoru. Přeneseš se k jeho dvojčeti.",
        "Vypínače ti ukážou východ, zbývající krystaly nebo nepřátele.",
        "Sbírej skryté krystaly. Na konci úrovně za ně dostaneš bonus.",
        "Klávesou * volně posouváš pohled. Klávesou * nebo FIRE ho vrátíš zpět.",
        "Hluboko pod zemí ztratil malý průzkumník cestu domů. Mezi ním a povrchem leží "
        "osmnáct jeskyní. Musí šplhat z jeskyně do jeskyně vzhůru a v každé najít "
        "východ. Cestou sbírá zářící krystaly. Kde je cesta přerušená, staví žebříky, "
        "aby přešel přes díry a vylezl na schody. Ve tmě žijí podivní tvorové. Je "
        "lepší se jim vyhnout nebo je zahnat několika výstřely. Hodně štěstí!",
        "Konečně průzkumník vylezl z poslední jeskyně a znovu vidí nebe. Po dlouhé "
        "cestě tmou ho vítá čerstvý vzduch a teplé slunce. Všech osmnáct jeskyní má za "
        "sebou. Gratulujeme, dovedl jsi ho bezpečně na povrch!",
        "Malý průzkumník sestoupil do jeskyní hledat vzácné krystaly. Hluboko dole se "
        "však cesta zpět za ním zasypala. Jediná cesta domů teď vede vzhůru osmnácti "
        "jeskyněmi až na povrch. V každé jeskyni musí najít východ. Žebříky mu pomáhají "
        "přes díry a schody, teleporty ho přenesou přes jeskyni a vypínače ukážou, co "
        "je skryté. Krystaly přinášejí body navíc, ale tvorové tmy jsou nebezpeční. "
        "Pomoz mu zpátky ke světlu!",
    ],
    3: [
        "Nová hra",
        "Pokračovať",
        "Nastavenia",
        "Najlepšie skóre",
        "Príbeh",
        "Koniec",
        "Začať znova",
        "Nápoveda",
        "Hudba",
        "",
        "",
        "Úroveň 00",
        "Načítavam...",
        "Stlač FIRE",
        "Koniec hry",
        "Zadaj svoje meno",
        "Vyber úroveň",
        "Bonus: ",
        "Spolu: ",
        "Chceš hrať s hudbou?",
        "Späť",
        "Áno",
        "Nie",
        "",
        "",
        "Šípkami doľava a doprava chodíš. Pohľad sa pri tom posúva za tebou.",
        "Postav sa k rebríku a stláčaj šípku hore alebo dole, aby si po ňom šplhal.",
        "Na okraji diery stlač FIRE. Vedľa nôh sa položí rebrík a po ňom prejdeš na druhú stranu.",
        "Ak máš náboj rebríka, stlač FIRE pred schodom vysokým jedno pole. Rebrík sa postaví o rad vyššie.",
        "Klávesom 0 strieľaš, kým ti zostávajú náboje. Zobrané predmety ti náboje doplnia.",
        "Dotyk nepriateľa ťa stojí jeden zásah. Tri zásahy stoja život. Smrtiaci predmet zabíja hneď.",
        "Jamy ťa pri chôdzi spomaľujú. Šípkou dole jamou prepadneš o rad nižšie.",
        "Postav sa na teleport a stlač šípku hore. Prenesieš sa k jeho dvojičke.",
        "Vypínače ti ukážu východ, zostávajúce kryštály alebo nepriateľov.",
        "Zbieraj skryté kryštály. Na konci úrovne za ne dostaneš bonus.",
        "Klávesom * voľne posúvaš pohľad. Klávesom * alebo FIRE ho vrátiš späť.",
        "Hlboko pod zemou stratil malý prieskumník cestu domov. Medzi ním a povrchom "
        "leží osemnásť jaskýň. Musí liezť z jaskyne do jaskyne nahor a v každej nájsť "
        "východ. Cestou zbiera žiariace kryštály. Kde je cesta prerušená, stavia "
        "rebríky, aby prešiel cez diery a vyliezol na schody. V tme žijú zvláštne "
        "bytosti. Je lepšie sa im vyhnúť alebo ich zahnať niekoľkými výstrelmi. Veľa šťastia!",
        "Konečne prieskumník vyliezol z poslednej jaskyne a znova vidí oblohu. Po "
        "dlhej ceste tmou ho víta čerstvý vzduch a teplé slnko. Všetkých osemnásť "
        "jaskýň má za sebou. Gratulujeme, doviedol si ho bezpečne na povrch!",
        "Malý prieskumník zostúpil do jaskýň hľadať vzácne kryštály. Hlboko dole sa "
        "však cesta späť za ním zasypala. Jediná cesta domov teraz vedie nahor cez "
        "osemnásť jaskýň až na povrch. V každej jaskyni musí nájsť východ. Rebríky mu "
        "pomáhajú cez diery a schody, teleporty ho prenesú cez jaskyňu a vypínače "
        "ukážu, čo je skryté. Kryštály prinášajú body navyše, ale bytosti tmy sú "
        "nebezpečné. Pomôž mu späť k svetlu!",
    ],
}

# Caron letters are stored as backslash, '0', base letter.
CARON = dict(zip("ČčĎďĚěŇňŘřŠšŤťŽžĽľ", "CcDdEeNnRrSsTtZzLl"))


def write_texts(outdir):
    for n, entries in TEXTS.items():
        data = struct.pack(">h", len(entries))
        for s in entries:
            b = "".join("\\0" + CARON[c] if c in CARON else c for c in s).encode("utf-8")
            data += struct.pack(">H", len(b)) + b
        with open(os.path.join(outdir, "Txt%d" % n), "wb") as f:
            f.write(data)
