/*
 * Answers OkHttp authentication challenges with an NTLM handshake built with jcifs, and falls back
 * to HTTP Basic with the same user name and password. When a response offers both Negotiate and
 * NTLM, the request is retried with a Type 1 message built from the stored domain and workstation.
 * When the server replies with an "NTLM <token>" challenge, a Type 3 message is built from that
 * token and the credentials. Any response that fits neither case gets Basic credentials. Every
 * path returns null, which ends the retries, once the chain holds more than three responses.
 */
package ru.talvovan.app_288000059642.utils;

import java.io.IOException;
import java.util.List;

import jcifs.ntlmssp.Type1Message;
import jcifs.ntlmssp.Type2Message;
import jcifs.ntlmssp.Type3Message;
import jcifs.util.Base64;
import okhttp3.Authenticator;
import okhttp3.Credentials;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

public class NtlmAuthenticator implements Authenticator
{
    private String username;
    private String password;

    private String domain;
    private String workstation;

    public NtlmAuthenticator(String username, String password, String domain, String workstation)
    {
        this.username = username;
        this.password = password;
        this.domain = domain;
        this.workstation = workstation;
    }

    private String createType1Message(String domain, String workstation)
    {
        Type1Message m1 = new Type1Message(-1610055676, domain, workstation);
        return Base64.encode(m1.toByteArray());
    }

    /**
     * Decodes the server's Base64 Type 2 challenge and answers it with a Base64 Type 3 message for
     * the given credentials; a challenge that fails to parse gives null.
     */
    private String createType3Message(String username, String password, String domain, String workstation, String type2String)
    {
        Type2Message m2;
        try
        {
            byte[] type2Bytes = Base64.decode(type2String);
            m2 = new Type2Message(type2Bytes);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return null;
        }

        // clear the target type flags of the server's challenge
        int type3Flags = m2.getFlags() & ~0x30000;

        Type3Message m3 = new Type3Message(m2, password, domain, username, workstation, type3Flags);
        return Base64.encode(m3.toByteArray());
    }

    /**
     * Counts the given response and each earlier one in its chain, so a first 401 gives 1. A
     * fourth 401 in the same chain gives 4, and authenticate then returns null.
     */
    private int countPriorResponses(Response response)
    {
        int result = 1;
        while ((response = response.priorResponse()) != null)
            ++result;
        return result;
    }

    @Override
    public Request authenticate(Route route, Response response)
    {
        Request.Builder changedRequestBuilder = null;

        List<String> authenticateHeaders = response.headers("WWW-Authenticate");
        if (authenticateHeaders != null)
        {
            String ntlmMessage1Or3 = null;
            boolean negotiate = false;
            boolean ntlm = false;

            for (String authenticateHeader : authenticateHeaders)
            {
                if (authenticateHeader.equalsIgnoreCase("Negotiate"))
                    negotiate = true;
                if (authenticateHeader.equalsIgnoreCase("NTLM"))
                    ntlm = true;
                // Only a header that starts exactly with "NTLM " carries a challenge token; when
                // there are several, the last one is used.
                if (authenticateHeader.startsWith("NTLM "))
                    ntlmMessage1Or3 = authenticateHeader.substring(5);
            }

            // Plain offers of both schemes take precedence over a token in the same response and
            // start the handshake again with a Type 1 message.
            if (negotiate && ntlm)
            {
                if (countPriorResponses(response) > 3)
                    return null;

                ntlmMessage1Or3 = createType1Message(domain, workstation);

                changedRequestBuilder = response.request().newBuilder();
                changedRequestBuilder.header("Authorization", "NTLM " + ntlmMessage1Or3);
            }
            else if (ntlmMessage1Or3 != null)
            {
                if (countPriorResponses(response) > 3)
                    return null;

                ntlmMessage1Or3 = createType3Message(username, password, domain, workstation, ntlmMessage1Or3);

                changedRequestBuilder = response.request().newBuilder();
                changedRequestBuilder.header("Authorization", "NTLM " + ntlmMessage1Or3);
            }
        }

        // When neither NTLM step applies, for example on a Basic-only challenge, Basic credentials
        // are sent.
        if (changedRequestBuilder == null)
        {
            if (countPriorResponses(response) > 3)
                return null;

            String credential = Credentials.basic(username, password);
            changedRequestBuilder = response.request().newBuilder();
            changedRequestBuilder.header("Authorization", credential);
        }

        return changedRequestBuilder.build();
    }
}
