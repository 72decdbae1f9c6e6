/*
 * Holds a fixed, in-memory word list for six languages and picks one entry per calendar day. The
 * languages map is built once when the object is first used, keyed by each Language's code.
 * wordOfTheDay indexes into a Language's word list using the date's epoch day, so the same date
 * always yields the same word and no state is stored between calls. createWord only forwards its
 * arguments to the Word constructor, which lets each table row leave out the trailing reading
 * argument.
 */
package co.v23.ambientframe.content

import java.time.LocalDate

/**
 * As a Kotlin object, this is initialized once by the JVM on first access, so the word tables
 * below are built a single time and then shared by every caller.
 */
object Vocabulary {

    /**
     * Each Language's code becomes its key. associateBy keeps the last element when two share a
     * key, so a repeated code would silently replace the earlier language rather than fail. The
     * resulting map keeps insertion order, so iterating it yields es, fr, de, ja, hi, it. Every
     * list here has exactly 15 words, and that count sets the length of the daily cycle. Only the
     * ja and hi rows pass a fifth, romanized reading argument; the other rows leave it null.
     * Within a row, the third argument is a sentence in the language and the fourth is its English
     * rendering.
     */
    val languages: Map<String, Language> = listOf(
        Language("es", "Spanish", "🇪🇸", listOf(
            createWord("madrugar", "to get up early", "Mañana tengo que madrugar.", "Tomorrow I have to get up early."),
            createWord("sobremesa", "lingering at the table after a meal", "La sobremesa duró dos horas.", "The after-dinner chat lasted two hours."),
            createWord("estrella", "star", "Esa estrella brilla mucho.", "That star shines brightly."),
            createWord("aprovechar", "to make the most of", "Hay que aprovechar el buen tiempo.", "We should make the most of the good weather."),
            createWord("desayuno", "breakfast", "El desayuno está listo.", "Breakfast is ready."),
            createWord("ventana", "window", "Abre la ventana, por favor.", "Open the window, please."),
            createWord("tranquilo", "calm, relaxed", "Hoy es un día tranquilo.", "Today is a calm day."),
            createWord("viaje", "trip, journey", "¡Buen viaje!", "Have a good trip!"),
            createWord("lluvia", "rain", "Me gusta el sonido de la lluvia.", "I like the sound of the rain."),
            createWord("recuerdo", "memory, souvenir", "Es un bonito recuerdo.", "It's a lovely memory."),
            createWord("anochecer", "dusk; to get dark", "Llegamos al anochecer.", "We arrived at dusk."),
            createWord("cariño", "affection, darling", "Gracias, cariño.", "Thanks, darling."),
            createWord("mientras", "while", "Leo mientras espero.", "I read while I wait."),
            createWord("despacio", "slowly", "Habla más despacio, por favor.", "Speak more slowly, please."),
            createWord("ilusión", "excitement, hope", "Me hace mucha ilusión verte.", "I'm really excited to see you."),
        )),
        Language("fr", "French", "🇫🇷", listOf(
            createWord("flâner", "to stroll aimlessly", "J'aime flâner dans Paris.", "I love strolling around Paris."),
            createWord("retrouvailles", "reunion (with loved ones)", "Quelles belles retrouvailles !", "What a lovely reunion!"),
            createWord("étoile", "star", "Regarde cette étoile.", "Look at that star."),
            createWord("dépaysement", "the feeling of being somewhere new", "Le voyage offre un vrai dépaysement.", "The trip gives a real change of scenery."),
            createWord("petit-déjeuner", "breakfast", "Le petit-déjeuner est servi.", "Breakfast is served."),
            createWord("fenêtre", "window", "Ferme la fenêtre, s'il te plaît.", "Close the window, please."),
            createWord("doucement", "gently, slowly", "Parle doucement.", "Speak softly."),
            createWord("pluie", "rain", "La pluie tombe depuis ce matin.", "It's been raining since this morning."),
            createWord("souvenir", "memory", "C'est un beau souvenir.", "It's a lovely memory."),
            createWord("crépuscule", "twilight", "Le ciel est rose au crépuscule.", "The sky is pink at twilight."),
            createWord("bienveillant", "kind, caring", "Elle est très bienveillante.", "She is very kind."),
            createWord("pendant que", "while", "Je lis pendant que j'attends.", "I read while I wait."),
            createWord("épanouir", "to blossom, to flourish", "Les fleurs s'épanouissent au printemps.", "Flowers blossom in spring."),
            createWord("chouette", "great, cool (informal); owl", "C'est chouette !", "That's great!"),
            createWord("lendemain", "the next day", "Le lendemain, il faisait beau.", "The next day, the weather was nice."),
        )),
        Language("de", "German", "🇩🇪", listOf(
            createWord("Fernweh", "longing for faraway places", "Im Winter habe ich Fernweh.", "In winter I long to travel."),
            createWord("gemütlich", "cosy, comfortable", "Das Café ist sehr gemütlich.", "The café is very cosy."),
            createWord("Stern", "star", "Der Stern leuchtet hell.", "The star shines brightly."),
            createWord("Feierabend", "end of the working day", "Endlich Feierabend!", "Finally done for the day!"),
            createWord("Frühstück", "breakfast", "Das Frühstück ist fertig.", "Breakfast is ready."),
            createWord("Fenster", "window", "Mach bitte das Fenster auf.", "Please open the window."),
            createWord("langsam", "slowly", "Bitte sprich langsamer.", "Please speak more slowly."),
            createWord("Regen", "rain", "Ich mag den Regen.", "I like the rain."),
            createWord("Erinnerung", "memory", "Das ist eine schöne Erinnerung.", "That's a lovely memory."),
            createWord("Dämmerung", "dusk, dawn", "In der Dämmerung wird es still.", "It gets quiet at dusk."),
            createWord("Vorfreude", "joyful anticipation", "Die Vorfreude ist die schönste Freude.", "Anticipation is the greatest joy."),
            createWord("während", "while, during", "Ich lese, während ich warte.", "I read while I wait."),
            createWord("Waldeinsamkeit", "solitude in the woods", "Er sucht die Waldeinsamkeit.", "He seeks the solitude of the forest."),
            createWord("Ohrwurm", "catchy tune stuck in your head", "Dieses Lied ist ein Ohrwurm.", "This song is an earworm."),
            createWord("Zeitgeist", "spirit of the times", "Das passt zum Zeitgeist.", "That fits the spirit of the times."),
        )),
        Language("ja", "Japanese", "🇯🇵", listOf(
            createWord("木漏れ日", "sunlight through leaves", "木漏れ日がきれいです。", "The light through the trees is beautiful.", "komorebi"),
            createWord("星", "star", "星がたくさん見えます。", "I can see many stars.", "hoshi"),
            createWord("朝ご飯", "breakfast", "朝ご飯を食べました。", "I ate breakfast.", "asagohan"),
            createWord("窓", "window", "窓を開けてください。", "Please open the window.", "mado"),
            createWord("ゆっくり", "slowly, leisurely", "ゆっくり話してください。", "Please speak slowly.", "yukkuri"),
            createWord("雨", "rain", "今日は雨です。", "It's raining today.", "ame"),
            createWord("思い出", "memory", "いい思い出です。", "It's a good memory.", "omoide"),
            createWord("夕焼け", "sunset glow", "夕焼けが美しい。", "The sunset is beautiful.", "yūyake"),
            createWord("生きがい", "reason for living", "音楽は私の生きがいです。", "Music is my reason for living.", "ikigai"),
            createWord("旅", "journey", "旅が好きです。", "I love travelling.", "tabi"),
            createWord("一期一会", "once-in-a-lifetime encounter", "一期一会を大切に。", "Treasure each unique encounter.", "ichigo ichie"),
            createWord("懐かしい", "nostalgic, dear", "この歌は懐かしい。", "This song brings back memories.", "natsukashii"),
            createWord("頑張って", "do your best / good luck", "試験、頑張って！", "Good luck on the exam!", "ganbatte"),
            createWord("静か", "quiet", "ここは静かですね。", "It's quiet here, isn't it?", "shizuka"),
            createWord("桜", "cherry blossom", "桜が咲きました。", "The cherry blossoms have bloomed.", "sakura"),
        )),
        Language("hi", "Hindi", "🇮🇳", listOf(
            createWord("सितारा", "star", "आसमान में सितारा चमक रहा है।", "A star is shining in the sky.", "sitārā"),
            createWord("नाश्ता", "breakfast", "नाश्ता तैयार है।", "Breakfast is ready.", "nāshtā"),
            createWord("खिड़की", "window", "खिड़की खोलो।", "Open the window.", "khiṛkī"),
            createWord("धीरे", "slowly", "धीरे बोलिए।", "Please speak slowly.", "dhīre"),
            createWord("बारिश", "rain", "बाहर बारिश हो रही है।", "It's raining outside.", "bārish"),
            createWord("याद", "memory", "मुझे तुम्हारी याद आती है।", "I miss you.", "yād"),
            createWord("शाम", "evening", "शाम बहुत सुंदर है।", "The evening is beautiful.", "shām"),
            createWord("सफ़र", "journey", "सफ़र अच्छा रहा।", "The journey went well.", "safar"),
            createWord("दोस्त", "friend", "वह मेरा अच्छा दोस्त है।", "He is my good friend.", "dost"),
            createWord("खुशी", "happiness", "आपसे मिलकर खुशी हुई।", "Happy to meet you.", "khushī"),
            createWord("सुकून", "peace of mind", "यहाँ बहुत सुकून है।", "It's very peaceful here.", "sukūn"),
            createWord("जुगाड़", "clever improvised fix", "उसने जुगाड़ से ठीक कर दिया।", "He fixed it with a clever hack.", "jugāṛ"),
            createWord("चाँद", "moon", "आज चाँद पूरा है।", "The moon is full today.", "chānd"),
            createWord("कोशिश", "effort, attempt", "कोशिश करते रहो।", "Keep trying.", "koshish"),
            createWord("आसमान", "sky", "आसमान नीला है।", "The sky is blue.", "āsmān"),
        )),
        Language("it", "Italian", "🇮🇹", listOf(
            createWord("passeggiata", "a leisurely stroll", "Facciamo una passeggiata?", "Shall we go for a stroll?"),
            createWord("stella", "star", "Guarda quella stella.", "Look at that star."),
            createWord("colazione", "breakfast", "La colazione è pronta.", "Breakfast is ready."),
            createWord("finestra", "window", "Apri la finestra, per favore.", "Open the window, please."),
            createWord("piano piano", "little by little", "Piano piano, ce la faremo.", "Little by little, we'll make it."),
            createWord("pioggia", "rain", "Adoro il rumore della pioggia.", "I love the sound of the rain."),
            createWord("ricordo", "memory", "È un bel ricordo.", "It's a lovely memory."),
            createWord("tramonto", "sunset", "Che tramonto meraviglioso!", "What a wonderful sunset!"),
            createWord("dolce far niente", "the sweetness of doing nothing", "Oggi solo dolce far niente.", "Today, just sweet idleness."),
            createWord("viaggio", "journey", "Buon viaggio!", "Have a good trip!"),
            createWord("magari", "if only; maybe", "Magari fosse vero!", "If only it were true!"),
            createWord("mentre", "while", "Leggo mentre aspetto.", "I read while I wait."),
            createWord("allegria", "cheerfulness", "Che allegria!", "What cheerfulness!"),
            createWord("abbiocco", "drowsiness after a big meal", "Dopo pranzo ho l'abbiocco.", "After lunch I get sleepy."),
            createWord("meraviglia", "wonder, marvel", "È una meraviglia!", "It's a marvel!"),
        )),
    ).associateBy { it.code }

    /** Today's word for a given language — deterministic by date. */
    fun wordOfTheDay(lang: Language, date: LocalDate = LocalDate.now()): Word {
        // The index is the number of days since the epoch taken modulo the list length, so
        // consecutive days step through the list in order and wrap around. For example, epoch day
        // 19723 gives 19723 % 15 = 13, so Spanish returns "despacio". Epoch day 19724 gives 14,
        // which is "ilusión", and 19725 gives 0, which wraps back to "madrugar". The modulo is
        // applied to the Long before toInt, so the converted value is already smaller than the
        // list size. A Language with an empty word list makes % throw ArithmeticException, so
        // every language needs at least one word. The default date comes from the system clock in
        // the default time zone, so the word changes at local midnight.
        val idx = (date.toEpochDay() % lang.words.size).toInt()
        // The remainder is below size, so this lookup falls inside the list. Adding or removing
        // words in a language changes the divisor, which reassigns the word for every date in that
        // language, not just future ones. All six lists currently have the same length, so on any
        // given day they all use the same position. That position does not hold the same meaning
        // across languages, because the lists are ordered differently.
        return lang.words[idx]
    }

    /**
     * All five parameters are Strings passed through positionally. If two arguments were swapped,
     * in a table row or in this forwarding call, the compiler would not catch it and the fields
     * would be mislabelled. Keeping reading last with a null default lets the four-argument rows
     * for the languages without a reading compile unchanged.
     */
    private fun createWord(word: String, meaning: String, ex: String, exM: String, reading: String? = null): Word {
        return Word(word, meaning, ex, exM, reading)
    }
}
