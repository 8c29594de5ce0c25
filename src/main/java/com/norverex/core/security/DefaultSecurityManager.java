package com.norverex.core.security;

import com.norverex.core.Log;
import com.norverex.core.security.math.BigInteger;
import com.norverex.core.security.protocols.MD5;
import com.norverex.core.security.protocols.Salsa20;
import com.norverex.core.util.ByteBufferArray;

import java.security.SecureRandom;
import java.util.Random;

/**
 * This class implements the SecurityManager interface to provide support for all the Security
 * related activity such as authentication.
 *
 */
public class DefaultSecurityManager implements SecurityManager {

    public static final String CANDIDATE_PRIVATE_KEY_01 = "30295687835640197740576586692903457728019399331434826309477264645328306272270127763293661606314408817331237288267712387953870940015830656733832827915449969836607190676644003707421711780569087279284814911202228633214486183376326512083574821647933992961249917319836219304274280243803104015000563790123";
    public static final String CANDIDATE_PRIVATE_KEY_02 = "13587228905420418418508473437513339940830361398213085664529946493095217860604584887712914782038799642817556422820478584614120753246293633983413941240197533870579464659548732436519479282218947309227399358058796457165968084484152603881094176995594813302284232006001752128168901293560051833646881436219";
    public static final String CANDIDATE_PRIVATE_KEY_03 = "91370530470114153915572013720097466466679252605940579253968097492946978351282179399561371894317172376523885375243903283598515882903852821492565891837219674208946468396023991995088235584476605536517993761032612767517887306260955550407044463370239890187189750909036833976197804646589380690779463976173";
    public static final String CANDIDATE_PRIVATE_KEY_04 = "52055695232764621442724677748803235171213909464398839472619334735209252661630546922013328792922224231576183412919643039801184497880526386852277072361550474443863838167032161394928053025401460288770796037575201680751062846590492724216092721283154099469988532068424757856392563537802339735359978831013";
    public static final String CANDIDATE_PRIVATE_KEY_05 = "92024532916557002511601648721774028750883791329557160946391434877831965448911843585524330196900187206157575580480287406202192771964735706044713532157702892926957857476054726831005505686738687595904511909396797220512420424164845825188877095173754196346551952542599226295413057787340278528252358809329";
    public static final String CANDIDATE_PRIVATE_KEY_06 = "8291171001732020596616782072531323436153525916304586798627747814508107684584649352134869325353001124398816014806342483789597194824416786723692391950696231218582991448299347894765747235146133672964148506932363542469293278888923450060546465883490944265147851036817433970984747733020522259537";
    public static final String CANDIDATE_PRIVATE_KEY_07 = "6147158189170179476470400971905734999627023994899345226881297503724058609992471271536696748658741780375391633433135557377694523887151202683281062622616434632880740766936602992622141538356081433882844964226537782275976071140675761063524768140567867350208554439342320410551341675119078050953";
    public static final String CANDIDATE_PRIVATE_KEY_08 = "9660617494135189898223711539010483780001651994480354210726730715187396366740565288288223497907491646584072636329125483129772819587683994847682111136254766018754608083311881113838633511232486730280418726793026290120826656586571843732715527778968965624024419434824986425142476236837724711619";
    public static final String CANDIDATE_PRIVATE_KEY_09 = "7116044164503093526412791848819722304442303229494929060772532938570286721109412445202664043986929052013857592409324231947856462495132248506603812942178226474493257447931389634812368493955566107279435280132085182212454964799270331635834170197712511573673852876021092210734677851423038145589";
    public static final String CANDIDATE_PRIVATE_KEY_10 = "1488197032822983757586212102458687383911862433972090692615195938001738463090836026128111485889623999597980252445141499909922105666131138463172475169421677697330695325214790480723552908382642154113448657807865795863127409702333847706219977904901768889130257692466383613649686862454370409751";
    public static final String CANDIDATE_PRIVATE_KEY_11 = "2157431021056899229539123674381232672677648217435358865790064526628575777084303342832048936447298912745633670281062897125425449256082734389526529873863250225500959327105157972381545487275753890474618544879534331882758544795905106549913395621470148459136748084837312416788281030641376776461";
    public static final String CANDIDATE_PRIVATE_KEY_12 = "7463600152715784361551016636221281382555399516634935905256082806379575198274394935628137857128135668499552634634968911531941256573500654085025402213087637786798339837423919810804904448486354369934602222769281785321522730056764957039852693911896900286014520659611654434776741074401112976951";
    public static final String CANDIDATE_PRIVATE_KEY_13 = "6399743899745367113216686529256984724461944401039599699726940263303317173352420778246169712341341498885911976470646032478285591961394353486104521628668537455938986071401035893889747099014332277579608240113238618053665715835089633575578638914905606853502795766373129779823319637155282395679";
    public static final String CANDIDATE_PRIVATE_KEY_14 = "2233498893995832500550069567126761733887462288589039053388171966305364247864524063908471929010451998577513768328463512176249136407820265475965591586537705466724489410902559379272893176348958286258170729676010753412897579042328333430944033239749124630128178571199381307853292264015434330633";
    public static final String CANDIDATE_PRIVATE_KEY_15 = "4461194939324594926881171160282676557640205764697500300625104226081321534008731806238003191507331509218380620649353334595328164726355271065569526996733708985014485767463848947599591977855203260379181604826508464917542768094838031170157033168866305251844356097795408000548418783227194651709";

    public static final String PRIME_290_01 = "28911710017320205966167820725313234361535259163045867986277478145081076845846493521348693253530011243988160148063424837895971948244167867236923919506962312185829914482993478947657472351461336729641485069323635424692930278888923450060546465883490944265147851036817433970984747733020522259537";
    public static final String PRIME_290_02 = "16471581891701794764704009719057349996270239948993452268812975037240586099924712715366967486587417803753916334331355573776945238871512026832810626226164346328807407669366029926221415383560814338828449642265377822759768011406757061063524768140567867350208554439342320410551341675119078050953";
    public static final String PRIME_290_03 = "66906174941351898982237115390104837800016519944803542107267307151873963667405652882882234979074916465840726363291254831297728195876839948476821111362547660187546080833118811138386335112324867302804187267930262901208266565865718143732715527778968965624024419434824986425142476236837724711619";
    public static final String PRIME_290_04 = "17160441645030935264127918488197223044423032294949290607725329385702867211094124452026640439869290520138575924093242319478564624951322485066038129421782264744932574479313896348123684939555661072794352801320851822124548964799270331635834170197712511573673852876021092210734677851423038145589";
    public static final String PRIME_290_05 = "41881970328229837575862121024586873839118624339720906926151959380017384630908360261281114858896239995979802524451414999099221056661311384631724751694216776973306953252147904807235529083826421541134486578078657958631274409702333847706219977904901768889130257692466383613649686862454370409751";
    public static final String PRIME_290_06 = "12574310210568992295391236743812326726776482174353588657900645266285757770843033428320489364472989127456336702810628971254254492560827343895265298738632502255009593271051579723815454872757538904746185448795343318827589544795905106549913395621470148459136748084837312416788281030641376776461";
    public static final String PRIME_290_07 = "47636001527157843615510166362212813825553995166349359052560828063795751982743949356281378571281356684995526346349689115319412565735006540850254022130876377867983398374239198108049044484863543699346022227692817853215225730056764957039852693911896900286014520659611654434776741074401112976951";
    public static final String PRIME_290_08 = "36997438997453671132166865292569847244619444010395996997269402633033171733524207782461697123413414988859119764706460324782855919613943534861045216286685374559389860714010358938897470990143322775796082401132386180536650715835089633575578638914905606853502795766373129779823319637155282395679";
    public static final String PRIME_290_09 = "33224988939958325005500695671267617338874622885890390533881719663053642478645240639084719290104519985775137683284635121762491364078202654759655915865377054667244894109025593792728931763489582862581707296760107534128977579042328333430944033239749124630128178571199381307853292264015434330633";
    public static final String PRIME_290_10 = "66411949393245949268811711602826765576402057646975003006251042260813215340087318062380031915073315092183806206493533345953281647263552710655695269967337089850144857674638489475995919778552032603791816048265084649175429768094838031170157033168866305251844356097795408000548418783227194651709";

    public static final String PRIME_300_01 = "203956878356401977405765866929034577280193993314348263094772646453283062722701277632936616063144088173312372882677123879538709400158306567338328279154499698366071906766440037074217117805690872792848149112022286332144876183376326512083574821647933992961249917319836219304274280243803104015000563790123";
    public static final String PRIME_300_02 = "531872289054204184185084734375133399408303613982130856645299464930952178606045848877129147820387996428175564228204785846141207532462936339834139412401975338705794646595487324365194792822189473092273993580587964571659678084484152603881094176995594813302284232006001752128168901293560051833646881436219";
    public static final String PRIME_300_03 = "319705304701141539155720137200974664666792526059405792539680974929469783512821793995613718943171723765238853752439032835985158829038528214925658918372196742089464683960239919950882355844766055365179937610326127675178857306260955550407044463370239890187189750909036833976197804646589380690779463976173";
    public static final String PRIME_300_04 = "250556952327646214427246777488032351712139094643988394726193347352092526616305469220133287929222242315761834129196430398011844978805263868522770723615504744438638381670321613949280530254014602887707960375752016807510602846590492724216092721283154099469988532068424757856392563537802339735359978831013";
    public static final String PRIME_300_05 = "290245329165570025116016487217740287508837913295571609463914348778319654489118435855243301969001872061575755804802874062021927719647357060447135321577028929269578574760547268310055056867386875959045119093967972205124270441648450825188877095173754196346551952542599226295413057787340278528252358809329";

    private static final String TAG = null;

    protected String mPrivateKey;

    protected String mPublicKey;

    protected String mSharedPrime;

    public static String rawG = "2";

    public static final String[] CANDIDATE_KEYS =
    {
        CANDIDATE_PRIVATE_KEY_01,
        CANDIDATE_PRIVATE_KEY_02,
        CANDIDATE_PRIVATE_KEY_03,
        CANDIDATE_PRIVATE_KEY_04,
        CANDIDATE_PRIVATE_KEY_05,
        CANDIDATE_PRIVATE_KEY_06,
        CANDIDATE_PRIVATE_KEY_07,
        CANDIDATE_PRIVATE_KEY_08,
        CANDIDATE_PRIVATE_KEY_09,
        CANDIDATE_PRIVATE_KEY_10,
        CANDIDATE_PRIVATE_KEY_11,
        CANDIDATE_PRIVATE_KEY_12,
        CANDIDATE_PRIVATE_KEY_13,
        CANDIDATE_PRIVATE_KEY_14,
        CANDIDATE_PRIVATE_KEY_15
    };

    public static final String[] PRIMES =
    {
        PRIME_300_01,
        PRIME_300_02,
        PRIME_300_03,
        PRIME_300_04,
        PRIME_300_05,
        PRIME_290_01,
        PRIME_290_02,
        PRIME_290_03,
        PRIME_290_04,
        PRIME_290_05,
        PRIME_290_06,
        PRIME_290_07,
        PRIME_290_08,
        PRIME_290_09,
        PRIME_290_10
    };

    boolean mEncryptionEnabled = true;

    protected byte[] mCurrentIV;

    protected int mEncryptionType;

    protected Object mLock = new Object();

    protected byte[] mSessionKey;

    protected byte[] mAuthenticationKey;

    protected byte[] mRealReconnectKey;

    Random mRandom = new SecureRandom();

    @Override
    public void setEncryptionType(int encryptionType)
    {
        mEncryptionType = encryptionType;
    }

    /**
     * When using encryption type=1 the authentication key is the md5 of the md5 of the
     * password bytes followed by the IV. This method performs that calculation.
     *
     * @param plaintext is the password bytes in this particular case
     * @param iv in this particular case is the salsa20 initial vector
     * @return the calculated authentication key
     */
    protected byte[] doubleMd5( byte[] plaintext, byte[] iv )
    {
        byte[] tmp = md5( plaintext );
        byte[] cumulative = new byte[tmp.length + iv.length];
        System.arraycopy( tmp, 0, cumulative, 0, tmp.length );
        System.arraycopy( iv, 0, cumulative, tmp.length, iv.length );

        byte[] result = md5( cumulative );

        return result;
    }

    /**
     * The mode of encryption the protocol will be using.
     * @returns the mode of encryption the protocol will be using.
     */
    @Override
    public int getEncryptionType()
    {
        return mEncryptionType;
    }

    /**
     * This method implements the security related features after reception of an
     * auth command.
     *
     * @param authBody the payload of the auth command
     * @param passwordbytes the password we used to enter the application
     * @return the encrypted reply body, or null if the payload has an unexpected size
     */
    @Override
    public byte[] authCommandReceived( ByteBufferArray authBody, byte[] passwordbytes )
            throws Exception
    {
        byte[] replyBody = null;

        if (authBody.size() == 24 || authBody.size() == 36)
        {
            byte[] iv = new byte[8];

            // The IV is taken from bytes 16 to 24.
            for (int i = 0; i < 8; i++)
            {
                iv[i] = authBody.at(16 + i);
            }

            byte[] authKey = null;
            if (mEncryptionType == 1)
            {
                authKey = doubleMd5 (passwordbytes, iv);
            }

            byte[] randomBytes = generateRandomBytes( 16);
            byte[] sessionKey = doubleMd5 (passwordbytes, randomBytes);

            byte[] plainReply = new byte[32];
            for (int i = 0; i < 16; ++i)
            {
                plainReply[i] = authBody.at(i);
                plainReply[16 + i] = randomBytes[i];
            }

            replyBody = salsa20(iv, authKey, plainReply);

            synchronized (mLock)
            {
                mCurrentIV = iv;

                if (authKey != null)
                {
                    mAuthenticationKey = authKey;
                }
                mSessionKey = sessionKey;
            }
        }

        return replyBody;
    }

    /**
     * This method gets the Session Key.
     *
     * @return mSessionKey
     */
    public byte[] getSessionKey()
    {
        return mSessionKey;
    }

    /**
     * This method gets the Authentication Key
     * @returns the authentication key (mAuthenticationKey)
     * for use in the salsa crypter
     */
    public byte[] getAuthenticationKey()
    {
        return mAuthenticationKey;
    }

    /**
     * Stores the given reconnection key as it is, without decrypting it.
     *
     * @param key the plain reconnection key
     */
    @Override
    public void setPlainReconnectionKey( byte[] key )
    {
        mRealReconnectKey = key;
    }

    /**
     * Computes the reply to a reconnection challenge: the md5 of the stored reconnection key
     * followed by the challenge bytes.
     *
     * @param challenge Challenge message that comes with the reconnection command
     * @returns the reconnection key, or null if the challenge or the stored key is missing
     */
    @Override
    public byte[] getReconnectionKey( ByteBufferArray challenge )
    {
        byte[] ret = null;

        if (challenge == null)
        {
            Log.e(TAG, "Challenge is null!!!");
        }
        else if (mRealReconnectKey != null)
        {
            byte[] input = new byte[mRealReconnectKey.length + challenge.size()];
            for (int i = 0; i < mRealReconnectKey.length; ++i)
            {
                input[i] = mRealReconnectKey[i];
            }

            for (int i = 0; i < challenge.size(); ++i)
            {
                input[mRealReconnectKey.length + i] = challenge.at(i);
            }

            ret = DefaultSecurityManager.md5(input);
        }
        else
        {
            Log.e(TAG, "mRealReconnectKey is null!!!");
        }

        return ret;
    }

    /**
     * This method is called after a subprofile command from the server is received. We
     * decrypt the new reconnection key with the session key and store it for future reconnects.
     *
     * @param bytes the data from the subprofile server command
     * @param rkLength the length of the reconnection key, which is at the end
     */
    @Override
    public void subProfileCommandReceived( ByteBufferArray bytes, int rkLength )
            throws Exception
    {
        // We need 8 bytes of IV + the rk itself, if we don't have enough. We can forget about it.
        if (bytes.size() >= 8 + rkLength)
        {
            byte[] iv = new byte[8];
            for (int i = 0; i < 8; ++i)
            {
                iv[i] = bytes.at(i);
            }

            byte[] encryptedRK = new byte[rkLength];
            for (int i = 0; i < rkLength; i++)
            {
                encryptedRK[i] = bytes.at(bytes.size() + i - rkLength);
            }

            byte[] reconnectKey = salsa20(iv, mSessionKey, encryptedRK);

            synchronized (mLock)
            {
                mCurrentIV = iv;
                mRealReconnectKey = reconnectKey;
            }
        }
    }

    private byte[] generateRandomBytes( int bytesLength )
    {
        byte[] result = new byte[bytesLength];
        
        for( int i = 0; i < bytesLength; ++i)
        {
            result[i] = (byte) mRandom.nextInt();
        }

        return result;
    }

    /**
     * Returns true if encryption is enabled.
     */
    @Override
    public boolean isEncryptionEnabled()
    {
        return mEncryptionEnabled;
    }

    /**
     * This method returns the Shared Prime to be used on the encryption of the protocol,
     * choosing one at random the first time.
     * @returns the Shared Prime used by the protocol
     */
    @Override
    public String getSharedPrime()
    {
        if (mSharedPrime == null)
        {
            mSharedPrime = PRIMES[ mRandom.nextInt( PRIMES.length ) ];
        }

        return mSharedPrime;
    }

    /**
     * This method returns the Public Key, aka A, to be sent to the other end so they can
     * calculate S as well.
     */
    @Override
    public String getPublicKey()
    {
        if ( mPublicKey == null )
        {
            // Diffie-Hellman:
            //
            //             A = g ^ a mod p
            //
            //             g = a primitive root of p
            //             p = the shared prime
            //             a = our private key
            //
            BigInteger a = new BigInteger( getPrivateKey() );
            BigInteger g = new BigInteger( "2" );
            BigInteger P = new BigInteger( getSharedPrime() );

            BigInteger A = g.modPow( a, P );
            mPublicKey = A.toString();
        }

        return mPublicKey;
    }

    /**
     * This method gets the Private Key aka a to be used to calculate the message to send to the
     * other end.
     */
    private String getPrivateKey()
    {
        if ( mPrivateKey == null )
        {
            java.math.BigInteger p = new java.math.BigInteger( getSharedPrime() );
            java.math.BigInteger upper = p.subtract( java.math.BigInteger.valueOf( 2 ) );
            java.math.BigInteger a;
            do
            {
                a = new java.math.BigInteger( p.bitLength(), mRandom );
            }
            while ( a.compareTo( java.math.BigInteger.ONE ) <= 0 || a.compareTo( upper ) > 0 );
            mPrivateKey = a.toString();
        }

        return mPrivateKey;
    }

    /**
     * Encrypts the password, zero-padded to 50 bytes, with Salsa20 using the md5 of the
     * Diffie-Hellman shared secret as key.
     */
    @Override
    public byte[] getEncryptedPassword( byte[] passwordBytes, byte[] iv, String rawB )
            throws Exception
    {
        // Diffie-Hellman:
        //
        //              S = B ^ a mod p
        //
        //          B = the other end's public key (g ^ b mod p)
        //          a = our private key
        //          S = shared secret
        //
        BigInteger B = new BigInteger( rawB );
        BigInteger a = new BigInteger( getPrivateKey() );
        BigInteger P = new BigInteger( getSharedPrime() );

        BigInteger S = B.modPow( a, P );

        byte[] sharedSecret = md5( S.toString().getBytes() );

        if (passwordBytes.length > 50)
        {
            throw new Exception( "Password must not be longer than 50 bytes" );
        }

        byte[] paddedPassword = new byte[50];
        for (int i = 0; i < 50; ++i)
        {
            paddedPassword[i] = 0;
        }

        for (int i = 0; i < passwordBytes.length; i++)
        {
            paddedPassword[i] = passwordBytes[i];
        }

        byte[] result = salsa20( iv, sharedSecret, paddedPassword );

        synchronized ( mLock )
        {
            mCurrentIV = iv;
        }

        return result;
    }


    /**
     * Obtains the current salsa20 initial vector.
     */
    @Override
    public byte[] getCurrentIV()
    {
        return mCurrentIV;
    }

    /**
     * Encrypt the data using the current session key. The result is the random 8 byte IV
     * followed by the encrypted data.
     * @param unencryptedData the data to be encrypted
     * @throws Exception
     */
    @Override
    public byte[] selfEncrypt( byte[] unencryptedData )
            throws Exception
    {
        byte[] sessionKey = mSessionKey;

        if ( sessionKey == null )
        {
            throw new Exception( "We don't have a sessionKey, are you sure we support encryption?" );
        }

        byte[] iv = generateRandomBytes ( 8 );
        byte[] encryptedData = salsa20( iv, sessionKey, unencryptedData );

        byte[] result = new byte[encryptedData.length + 8];

        for (int i = 0; i < 8; ++i)
        {
            result[i] = iv[i];
        }

        for (int i = 0; i < encryptedData.length; ++i)
        {
            result[i + 8] = encryptedData[i];
        }

        synchronized ( mLock )
        {
            mCurrentIV = iv;
        }

        return result;
    }

    /**
     * Encrypts or decrypts the given data with Salsa20.
     *
     * @param iv The 8 bytes initial vector
     * @param key
     * @param plaintext
     *
     * @throws exception The exception Exception
     */
    public static byte[] salsa20( byte[] iv, byte[] key, byte[] plaintext )
            throws Exception
    {
            Salsa20 salsa = new Salsa20();
            salsa.init(key, iv);
            byte[] result = salsa.crypt(plaintext);
            return result;
    }

    /**
     * Computes the md5 digest of the given bytes.
     *
     * @param input the bytes to digest
     * @return the digest
     */
    public static byte[] md5( byte[] input )
    {
        MD5 md5 = new MD5( input );
        byte[] result = md5.doFinal();
        return result;
    }

}
