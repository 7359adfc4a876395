/*
 * Serves a numbered set of RPC methods over bookmark tags, bookmark entries and four tag index
 * types kept in a Datastore. ForUser.handle switches on header.method. In most cases it parses a
 * typed request, answers INVALID when the parse yields null, opens an RpcResponse bound to a list
 * pipe schema, calls the matching handler and ends the response with NONE or FAILED from the
 * handler's boolean. Cases 5 and 9 take a String back instead, where null means success. The
 * handlers delegate to helper classes, to ListV.list for paged listings, or to Visit scans that
 * read state set on res.context. Because backup is abstract, a concrete subclass must supply it
 * before the service can be built.
 */
package bookmarks.user;

import com.dyuproject.protostuff.Pipe.Schema;
import com.dyuproject.protostuff.RpcCodec;
import com.dyuproject.protostuff.RpcError;
import com.dyuproject.protostuff.RpcHeader;
import com.dyuproject.protostuff.RpcProtocol;
import com.dyuproject.protostuff.RpcResponse;
import com.dyuproject.protostuff.RpcService;
import com.dyuproject.protostuff.RpcWorker;
import com.dyuproject.protostuff.WriteSession;
import com.dyuproject.protostuff.ds.ACResult;
import com.dyuproject.protostuff.ds.P1;
import com.dyuproject.protostuff.ds.P4;
import com.dyuproject.protostuff.ds.PD;
import com.dyuproject.protostuff.ds.PS;
import com.dyuproject.protostuff.ds.ParamRangeKey;
import com.dyuproject.protostuff.ds.ParamUpdate;
import com.dyuproject.protostuffdb.CommonPV;
import com.dyuproject.protostuffdb.Datastore;
import com.dyuproject.protostuffdb.ListV;
import com.dyuproject.protostuffdb.ProtostuffPipe;
import com.dyuproject.protostuffdb.RangeV;
import com.dyuproject.protostuffdb.Visit;
import com.dyuproject.protostuffdb.WriteContext;

import java.io.IOException;
import java.io.InputStream;

/**
 * Only a holder for the nested ForUser service; with a private constructor and the final modifier
 * it can never be instantiated or subclassed.
 */
public final class UserServices
{
    
    /**
     * Blocks instantiation, so the nested class is reached only through the type name.
     */
    private UserServices() {}
    
    /**
     * Abstract only because backup has no body here; a subclass must implement backup, may
     * override any public handler, but cannot change the dispatch in handle, which is final.
     */
    public static abstract class ForUser extends RpcService
    {
        
        /**
         * No-argument constructor, so a subclass needs nothing beyond implementing backup to be
         * constructed.
         */
        public ForUser()
        {
            // The fixed argument is handed to RpcService unchanged; its meaning belongs to that
            // class.
            super(2);
        }

        /**
         * Final so that the mapping from method number to handler cannot be altered by a subclass;
         * renumbering a case changes which handler a given header.method reaches for every caller.
         */
        @Override
        protected final RpcError handle(RpcHeader header, 
                InputStream in,
                byte[] inBuffer,
                int inOffset,
                int inLimit,
                RpcCodec inCodec, 
                RpcProtocol protocol,
                RpcCodec outCodec, 
                RpcWorker worker, 
                WriteSession session,
                Datastore store,
                WriteContext context) throws IOException
        {
            // Valid method numbers run from 0 to 25 with no gaps; anything else, such as 26 or a
            // negative number, falls to default.
            switch(header.method)
            {
                // No request body is parsed for this case; backup gets only the store, the
                // response and the header, and the response is bound to the ParamString pipe
                // schema.
                case 0:
                {
                    // The response is opened before the handler runs so the handler can stream its
                    // output into it.
                    RpcResponse res = outCodec.getRpcResponse(ParamString.getPipeSchema(), context, header, protocol, worker, session);
                    // The handler's boolean only selects the error code; end is called on both
                    // branches, so the response is closed whether the handler reports success or
                    // not.
                    return backup(store, res, ParamString.getPipeSchema(), header) ? 
                            /** RpcService method.**/   end(res, RpcError.NONE) : end(res, RpcError.FAILED);
                }
                // Also takes no request body; the listing comes from a cache rather than from a
                // range request.
                case 1:
                {
                    // The BookmarkTag.PList pipe schema fixes the shape of the list written back
                    // to the caller.
                    RpcResponse res = outCodec.getRpcResponse(BookmarkTag.PList.getPipeSchema(), context, header, protocol, worker, session);
                    return listAllBookmarkTag(store, res, BookmarkTag.PList.getPipeSchema(), header) ? 
                            /** RpcService method.**/   end(res, RpcError.NONE) : end(res, RpcError.FAILED);
                }
                // Takes a ParamInt request that is passed on to the view helper for a bounded tag
                // listing.
                case 2:
                {
                    // A null parse result is answered with RpcError.INVALID before any response is
                    // opened, so no handler ever receives a null request.
                    @SuppressWarnings("unused")
					ParamInt req = protocol.parseFrom(inCodec, in, inBuffer, inOffset, inLimit, 
                            ParamInt.getSchema(), header, outCodec, worker, session);
                    
                    // Returning here skips getRpcResponse entirely, so nothing is written for this
                    // method other than what the protocol does for INVALID.
                    if(req==null)
                        return RpcError.INVALID;
                    
                    RpcResponse res = outCodec.getRpcResponse(BookmarkTag.PList.getPipeSchema(), context, header, protocol, worker, session);
                    return listMostBookmarkTag(req, store, res, BookmarkTag.PList.getPipeSchema(), header) ? 
                            /** RpcService method.**/   end(res, RpcError.NONE) : end(res, RpcError.FAILED);
                }
                // A ParamRangeKey request drives a paged listing of BookmarkTag entities through
                // ListV.
                case 3:
                {
                    @SuppressWarnings("unused")
					ParamRangeKey req = protocol.parseFrom(inCodec, in, inBuffer, inOffset, inLimit, 
                            ParamRangeKey.getSchema(), header, outCodec, worker, session);
                    
                    if(req==null)
                        return RpcError.INVALID;
                    
                    RpcResponse res = outCodec.getRpcResponse(BookmarkTag.PList.getPipeSchema(), context, header, protocol, worker, session);
                    return listBookmarkTag(req, store, res, BookmarkTag.PList.getPipeSchema(), header) ? 
                            /** RpcService method.**/   end(res, RpcError.NONE) : end(res, RpcError.FAILED);
                }
                // Creates a tag from the parsed BookmarkTag; the result is written as a
                // BookmarkTag.PList.
                case 4:
                {
                    @SuppressWarnings("unused")
					BookmarkTag req = protocol.parseFrom(inCodec, in, inBuffer, inOffset, inLimit, 
                            BookmarkTag.getSchema(), header, outCodec, worker, session);
                    
                    if(req==null)
                        return RpcError.INVALID;
                    
                    RpcResponse res = outCodec.getRpcResponse(BookmarkTag.PList.getPipeSchema(), context, header, protocol, worker, session);
                    // Overload resolution picks the BookmarkTag create because req is a
                    // BookmarkTag; case 8 reaches the BookmarkEntry.PNew overload the same way.
                    return create(req, store, res, BookmarkTag.PList.getPipeSchema(), header) ? 
                            /** RpcService method.**/   end(res, RpcError.NONE) : end(res, RpcError.FAILED);
                }
                // Unlike most cases, no RpcResponse is opened; the handler writes through the
                // WriteContext and reports failure only as a message.
                case 5:
                {
                    @SuppressWarnings("unused")
					ParamUpdate req = protocol.parseFrom(inCodec, in, inBuffer, inOffset, inLimit, 
                            ParamUpdate.getSchema(), header, outCodec, worker, session);
                    
                    if(req==null)
                        return RpcError.INVALID;
                    
                    // A null errMsg means success; any non-null string, including an empty one, is
                    // treated as a failure.
                    String errMsg = update(req, store, context, header);
                    if(errMsg==null)
                    {
                        // On success only a header with no content is sent back, so the caller
                        // gets no result body.
                        protocol.writeHeaderZeroContent(worker, session);
                        return RpcError.NONE;
                    }
                    // On failure the message is written with the status-message schema under
                    // RpcError.FAILED, so callers see the handler's own text.
                    return outCodec.writeError(RpcError.FAILED, errMsg, STATUS_MSG_SCHEMA, header, protocol, worker, session);
                }
                // An UpdateTag request whose result is written as a ParamInt rather than a list.
                case 6:
                {
                    @SuppressWarnings("unused")
					UpdateTag req = protocol.parseFrom(inCodec, in, inBuffer, inOffset, inLimit, 
                            UpdateTag.getSchema(), header, outCodec, worker, session);
                    
                    if(req==null)
                        return RpcError.INVALID;
                    
                    RpcResponse res = outCodec.getRpcResponse(ParamInt.getPipeSchema(), context, header, protocol, worker, session);
                    return updateTag(req, store, res, ParamInt.getPipeSchema(), header) ? 
                            /** RpcService method.**/   end(res, RpcError.NONE) : end(res, RpcError.FAILED);
                }
                // A ReplaceTag request, answered like case 6 with a ParamInt result.
                case 7:
                {
                    @SuppressWarnings("unused")
					ReplaceTag req = protocol.parseFrom(inCodec, in, inBuffer, inOffset, inLimit, 
                            ReplaceTag.getSchema(), header, outCodec, worker, session);
                    
                    if(req==null)
                        return RpcError.INVALID;
                    
                    RpcResponse res = outCodec.getRpcResponse(ParamInt.getPipeSchema(), context, header, protocol, worker, session);
                    return replaceTag(req, store, res, ParamInt.getPipeSchema(), header) ? 
                            /** RpcService method.**/   end(res, RpcError.NONE) : end(res, RpcError.FAILED);
                }
                // Creates a BookmarkEntry from a PNew request; the output uses the
                // BookmarkEntry.M.PList schema, not the plain entity list.
                case 8:
                {
                    @SuppressWarnings("unused")
					BookmarkEntry.PNew req = protocol.parseFrom(inCodec, in, inBuffer, inOffset, inLimit, 
                            BookmarkEntry.PNew.getSchema(), header, outCodec, worker, session);
                    
                    if(req==null)
                        return RpcError.INVALID;
                    
                    RpcResponse res = outCodec.getRpcResponse(BookmarkEntry.M.PList.getPipeSchema(), context, header, protocol, worker, session);
                    return create(req, store, res, BookmarkEntry.M.PList.getPipeSchema(), header) ? 
                            /** RpcService method.**/   end(res, RpcError.NONE) : end(res, RpcError.FAILED);
                }
                // Follows the String-result path of case 5, but for bookmark entries through
                // updateBookmarkEntry.
                case 9:
                {
                    @SuppressWarnings("unused")
					ParamUpdate req = protocol.parseFrom(inCodec, in, inBuffer, inOffset, inLimit, 
                            ParamUpdate.getSchema(), header, outCodec, worker, session);
                    
                    if(req==null)
                        return RpcError.INVALID;
                    
                    // null again means success; the message text comes from
                    // XBookmarkEntryOps.update.
                    String errMsg = updateBookmarkEntry(req, store, context, header);
                    if(errMsg==null)
                    {
                        protocol.writeHeaderZeroContent(worker, session);
                        return RpcError.NONE;
                    }
                    return outCodec.writeError(RpcError.FAILED, errMsg, STATUS_MSG_SCHEMA, header, protocol, worker, session);
                }
                // Paged listing of BookmarkEntry by range key, written as BookmarkEntry.M.PList.
                case 10:
                {
                    @SuppressWarnings("unused")
					ParamRangeKey req = protocol.parseFrom(inCodec, in, inBuffer, inOffset, inLimit, 
                            ParamRangeKey.getSchema(), header, outCodec, worker, session);
                    
                    if(req==null)
                        return RpcError.INVALID;
                    
                    RpcResponse res = outCodec.getRpcResponse(BookmarkEntry.M.PList.getPipeSchema(), context, header, protocol, worker, session);
                    return listBookmarkEntry(req, store, res, BookmarkEntry.M.PList.getPipeSchema(), header) ? 
                            /** RpcService method.**/   end(res, RpcError.NONE) : end(res, RpcError.FAILED);
                }
                // A PTags request selects entries by tag through the view helper.
                case 11:
                {
                    @SuppressWarnings("unused")
					BookmarkEntry.PTags req = protocol.parseFrom(inCodec, in, inBuffer, inOffset, inLimit, 
                            BookmarkEntry.PTags.getSchema(), header, outCodec, worker, session);
                    
                    if(req==null)
                        return RpcError.INVALID;
                    
                    RpcResponse res = outCodec.getRpcResponse(BookmarkEntry.M.PList.getPipeSchema(), context, header, protocol, worker, session);
                    return listBookmarkEntryByTag(req, store, res, BookmarkEntry.M.PList.getPipeSchema(), header) ? 
                            /** RpcService method.**/   end(res, RpcError.NONE) : end(res, RpcError.FAILED);
                }
                // Cases 12 to 15 are identical apart from the index type; each lists one TagIndex
                // kind by range key into its own PList schema.
                case 12:
                {
                    @SuppressWarnings("unused")
					ParamRangeKey req = protocol.parseFrom(inCodec, in, inBuffer, inOffset, inLimit, 
                            ParamRangeKey.getSchema(), header, outCodec, worker, session);
                    
                    if(req==null)
                        return RpcError.INVALID;
                    
                    RpcResponse res = outCodec.getRpcResponse(TagIndex1.PList.getPipeSchema(), context, header, protocol, worker, session);
                    return listTagIndex1(req, store, res, TagIndex1.PList.getPipeSchema(), header) ? 
                            /** RpcService method.**/   end(res, RpcError.NONE) : end(res, RpcError.FAILED);
                }
                case 13:
                {
                    @SuppressWarnings("unused")
					ParamRangeKey req = protocol.parseFrom(inCodec, in, inBuffer, inOffset, inLimit, 
                            ParamRangeKey.getSchema(), header, outCodec, worker, session);
                    
                    if(req==null)
                        return RpcError.INVALID;
                    
                    RpcResponse res = outCodec.getRpcResponse(TagIndex2.PList.getPipeSchema(), context, header, protocol, worker, session);
                    return listTagIndex2(req, store, res, TagIndex2.PList.getPipeSchema(), header) ? 
                            /** RpcService method.**/   end(res, RpcError.NONE) : end(res, RpcError.FAILED);
                }
                case 14:
                {
                    @SuppressWarnings("unused")
					ParamRangeKey req = protocol.parseFrom(inCodec, in, inBuffer, inOffset, inLimit, 
                            ParamRangeKey.getSchema(), header, outCodec, worker, session);
                    
                    if(req==null)
                        return RpcError.INVALID;
                    
                    RpcResponse res = outCodec.getRpcResponse(TagIndex3.PList.getPipeSchema(), context, header, protocol, worker, session);
                    return listTagIndex3(req, store, res, TagIndex3.PList.getPipeSchema(), header) ? 
                            /** RpcService method.**/   end(res, RpcError.NONE) : end(res, RpcError.FAILED);
                }
                case 15:
                {
                    @SuppressWarnings("unused")
					ParamRangeKey req = protocol.parseFrom(inCodec, in, inBuffer, inOffset, inLimit, 
                            ParamRangeKey.getSchema(), header, outCodec, worker, session);
                    
                    if(req==null)
                        return RpcError.INVALID;
                    
                    RpcResponse res = outCodec.getRpcResponse(TagIndex4.PList.getPipeSchema(), context, header, protocol, worker, session);
                    return listTagIndex4(req, store, res, TagIndex4.PList.getPipeSchema(), header) ? 
                            /** RpcService method.**/   end(res, RpcError.NONE) : end(res, RpcError.FAILED);
                }
                // Cases 16 to 25 are index queries: the request type (PS, P1, P4 or PD) matches
                // the key kind of the index the handler visits.
                case 16:
                {
                    @SuppressWarnings("unused")
					PS req = protocol.parseFrom(inCodec, in, inBuffer, inOffset, inLimit, 
                            PS.getSchema(), header, outCodec, worker, session);
                    
                    if(req==null)
                        return RpcError.INVALID;
                    
                    // Held in a local so that the same schema instance goes both to getRpcResponse
                    // and to the handler.
                    final Schema<BookmarkTag.PList> ps = BookmarkTag.PList.getPipeSchema();
                    
                    RpcResponse res = outCodec.getRpcResponse(ps, context, header, protocol, worker, session);
                    return qBookmarkTag0Name(req, store, res, ps, header) ? 
                            /** RpcService method.**/   end(res, RpcError.NONE) : end(res, RpcError.FAILED);
                }
                // A P1 request scans the active-flag index of bookmark entries.
                case 17:
                {
                    @SuppressWarnings("unused")
					P1 req = protocol.parseFrom(inCodec, in, inBuffer, inOffset, inLimit, 
                            P1.getSchema(), header, outCodec, worker, session);
                    
                    if(req==null)
                        return RpcError.INVALID;
                    
                    final Schema<BookmarkEntry.M.PList> ps = BookmarkEntry.M.PList.getPipeSchema();
                    
                    RpcResponse res = outCodec.getRpcResponse(ps, context, header, protocol, worker, session);
                    return qBookmarkEntry0Active(req, store, res, ps, header) ? 
                            /** RpcService method.**/   end(res, RpcError.NONE) : end(res, RpcError.FAILED);
                }
                // A PS request scans the normalized index of bookmark entries.
                case 18:
                {
                    @SuppressWarnings("unused")
					PS req = protocol.parseFrom(inCodec, in, inBuffer, inOffset, inLimit, 
                            PS.getSchema(), header, outCodec, worker, session);
                    
                    if(req==null)
                        return RpcError.INVALID;
                    
                    final Schema<BookmarkEntry.M.PList> ps = BookmarkEntry.M.PList.getPipeSchema();
                    
                    RpcResponse res = outCodec.getRpcResponse(ps, context, header, protocol, worker, session);
                    return qBookmarkEntry0Normalized(req, store, res, ps, header) ? 
                            /** RpcService method.**/   end(res, RpcError.NONE) : end(res, RpcError.FAILED);
                }
                // A P4 request scans the tag-count index.
                case 19:
                {
                    @SuppressWarnings("unused")
					P4 req = protocol.parseFrom(inCodec, in, inBuffer, inOffset, inLimit, 
                            P4.getSchema(), header, outCodec, worker, session);
                    
                    if(req==null)
                        return RpcError.INVALID;
                    
                    final Schema<BookmarkEntry.M.PList> ps = BookmarkEntry.M.PList.getPipeSchema();
                    
                    RpcResponse res = outCodec.getRpcResponse(ps, context, header, protocol, worker, session);
                    return qBookmarkEntry0TagCount(req, store, res, ps, header) ? 
                            /** RpcService method.**/   end(res, RpcError.NONE) : end(res, RpcError.FAILED);
                }
                // A PD request scans the date index; case 22 uses the same request type on the
                // update timestamp index.
                case 20:
                {
                    @SuppressWarnings("unused")
					PD req = protocol.parseFrom(inCodec, in, inBuffer, inOffset, inLimit, 
                            PD.getSchema(), header, outCodec, worker, session);
                    
                    if(req==null)
                        return RpcError.INVALID;
                    
                    final Schema<BookmarkEntry.M.PList> ps = BookmarkEntry.M.PList.getPipeSchema();
                    
                    RpcResponse res = outCodec.getRpcResponse(ps, context, header, protocol, worker, session);
                    return qBookmarkEntry0Date(req, store, res, ps, header) ? 
                            /** RpcService method.**/   end(res, RpcError.NONE) : end(res, RpcError.FAILED);
                }
                // A PS request scans the identifier index.
                case 21:
                {
                    @SuppressWarnings("unused")
					PS req = protocol.parseFrom(inCodec, in, inBuffer, inOffset, inLimit, 
                            PS.getSchema(), header, outCodec, worker, session);
                    
                    if(req==null)
                        return RpcError.INVALID;
                    
                    final Schema<BookmarkEntry.M.PList> ps = BookmarkEntry.M.PList.getPipeSchema();
                    
                    RpcResponse res = outCodec.getRpcResponse(ps, context, header, protocol, worker, session);
                    return qBookmarkEntry0Identifier(req, store, res, ps, header) ? 
                            /** RpcService method.**/   end(res, RpcError.NONE) : end(res, RpcError.FAILED);
                }
                // A PD request scans the update timestamp index, pairing with case 20.
                case 22:
                {
                    @SuppressWarnings("unused")
					PD req = protocol.parseFrom(inCodec, in, inBuffer, inOffset, inLimit, 
                            PD.getSchema(), header, outCodec, worker, session);
                    
                    if(req==null)
                        return RpcError.INVALID;
                    
                    final Schema<BookmarkEntry.M.PList> ps = BookmarkEntry.M.PList.getPipeSchema();
                    
                    RpcResponse res = outCodec.getRpcResponse(ps, context, header, protocol, worker, session);
                    return qBookmarkEntry0UpdateTs(req, store, res, ps, header) ? 
                            /** RpcService method.**/   end(res, RpcError.NONE) : end(res, RpcError.FAILED);
                }
                // A PS request scans the URL index.
                case 23:
                {
                    @SuppressWarnings("unused")
					PS req = protocol.parseFrom(inCodec, in, inBuffer, inOffset, inLimit, 
                            PS.getSchema(), header, outCodec, worker, session);
                    
                    if(req==null)
                        return RpcError.INVALID;
                    
                    final Schema<BookmarkEntry.M.PList> ps = BookmarkEntry.M.PList.getPipeSchema();
                    
                    RpcResponse res = outCodec.getRpcResponse(ps, context, header, protocol, worker, session);
                    return qBookmarkEntry0Url(req, store, res, ps, header) ? 
                            /** RpcService method.**/   end(res, RpcError.NONE) : end(res, RpcError.FAILED);
                }
                // Cases 24 and 25 write ACResult lists rather than entity lists; they are the
                // lookups over the same indexes as cases 16 and 18.
                case 24:
                {
                    @SuppressWarnings("unused")
					PS req = protocol.parseFrom(inCodec, in, inBuffer, inOffset, inLimit, 
                            PS.getSchema(), header, outCodec, worker, session);
                    
                    if(req==null)
                        return RpcError.INVALID;
                    
                    final Schema<ACResult.PList> ps = ACResult.PList.getPipeSchema();
                    
                    RpcResponse res = outCodec.getRpcResponse(ps, context, header, protocol, worker, session);
                    return fBookmarkTag0Name(req, store, res, ps, header) ? 
                            /** RpcService method.**/   end(res, RpcError.NONE) : end(res, RpcError.FAILED);
                }
                // Autocomplete over the normalized entry index, answered as ACResult.PList.
                case 25:
                {
                    @SuppressWarnings("unused")
					PS req = protocol.parseFrom(inCodec, in, inBuffer, inOffset, inLimit, 
                            PS.getSchema(), header, outCodec, worker, session);
                    
                    if(req==null)
                        return RpcError.INVALID;
                    
                    final Schema<ACResult.PList> ps = ACResult.PList.getPipeSchema();
                    
                    RpcResponse res = outCodec.getRpcResponse(ps, context, header, protocol, worker, session);
                    return fBookmarkEntry0Normalized(req, store, res, ps, header) ? 
                            /** RpcService method.**/   end(res, RpcError.NONE) : end(res, RpcError.FAILED);
                }
                // Reached for any number outside 0 to 25.
                default:
                    // An unknown method is reported as FAILED with a fixed message instead of
                    // INVALID, and the request body is never parsed.
                    return outCodec.writeError(RpcError.FAILED, "Method not found.", STATUS_MSG_SCHEMA, header, protocol, worker, session);
            }
        }
        
        
        /**
         * Receives no request object; returning true ends the response with NONE and false with
         * FAILED. The response is bound to the ParamString pipe schema.
         */
        public abstract boolean backup(Datastore store, 
                RpcResponse res, 
                Schema<ParamString> resPipeSchema, 
                RpcHeader header) throws IOException;
        
        /**
         * Streams every tag held in EntityRegistry.BOOKMARK_TAG_CACHE into the response instead of
         * scanning the store.
         */
        public boolean listAllBookmarkTag(Datastore store, 
                RpcResponse res, 
                Schema<BookmarkTag.PList> resPipeSchema, 
                RpcHeader header) throws IOException
        {
            
            // The per-entity schema, not the list schema passed in, is what the pipe needs to
            // write each tag.
            final Schema<BookmarkTag> ps = BookmarkTag.getPipeSchema();
            
            // The context pipe is prepared with the entity schema before the visit so that
            // PIPED_VISITOR can write each cached tag through it.
            final ProtostuffPipe pipe = res.context.pipe.init(BookmarkTag.EM, ps, 1, true);
            
            try 
            {
                // RPC's PIPED_VISITOR gets res as its argument, so each visited tag is appended to
                // this response.
                EntityRegistry.BOOKMARK_TAG_CACHE.visit(RpcResponse.PIPED_VISITOR, res);
            }
            finally
            {
                // Cleared in finally so the pipe on the shared context is reset even when the
                // visit throws.
                pipe.clear();
            }
            // Returns true on every path that completes; a failure here shows up as an exception,
            // never as a FAILED result.
            return true;
            
        }
        
        /**
         * Passes the ParamInt request and every argument unchanged to BookmarkTagViews.
         */
        public boolean listMostBookmarkTag(ParamInt req, 
                Datastore store, 
                RpcResponse res, 
                Schema<BookmarkTag.PList> resPipeSchema, 
                RpcHeader header) throws IOException
        {
            
            // The boolean from the view is returned as is, so it alone decides NONE or FAILED in
            // handle.
            return BookmarkTagViews.listMostBookmarkTag(req, store, res, resPipeSchema, header);
            
        }
        
        /**
         * Paged listing of tags whose range comes from the ParamRangeKey request.
         */
        public boolean listBookmarkTag(ParamRangeKey req, 
                Datastore store, 
                RpcResponse res, 
                Schema<BookmarkTag.PList> resPipeSchema, 
                RpcHeader header) throws IOException
        {
            
            // ListV.list takes the per-entity schema, so the list schema passed in is not
            // forwarded.
            final Schema<BookmarkTag> ps = BookmarkTag.getPipeSchema();
            
            // The same entity key, the same 1 and the same call shape are used for the entry and
            // TagIndex listings below; only the key and schema change.
            return ListV.list(BookmarkTag.EM, 1, req, store, res, ps);
            
        }
        
        /**
         * Delegates creation of a tag and the writing of its result to XBookmarkTagOps.
         */
        public boolean create(BookmarkTag req, 
                Datastore store, 
                RpcResponse res, 
                Schema<BookmarkTag.PList> resPipeSchema, 
                RpcHeader header) throws IOException
        {
            
            // Whatever XBookmarkTagOps writes into res is what the caller receives under the
            // BookmarkTag.PList schema.
            return XBookmarkTagOps.create(req, store, res, resPipeSchema, header);
            
        }
        
        /**
         * Returns the helper's message unchanged; handle treats null as success and anything else
         * as the error text.
         */
        public String update(ParamUpdate req, 
                Datastore store, 
                WriteContext context,
                RpcHeader header) throws IOException
        {
            
            // Writes go through the WriteContext, not an RpcResponse, which is why no result body
            // is produced.
            return XBookmarkTagOps.update(req, store, context, header);
            
        }
        
        /**
         * Delegates to BookmarkEntryOps; the response is bound to ParamInt, so the helper writes a
         * single integer result.
         */
        public boolean updateTag(UpdateTag req, 
                Datastore store, 
                RpcResponse res, 
                Schema<ParamInt> resPipeSchema, 
                RpcHeader header) throws IOException
        {
            
            return BookmarkEntryOps.updateTag(req, store, res, resPipeSchema, header);
            
        }
        
        /**
         * Same shape as updateTag, with a ReplaceTag request and a ParamInt result.
         */
        public boolean replaceTag(ReplaceTag req, 
                Datastore store, 
                RpcResponse res, 
                Schema<ParamInt> resPipeSchema, 
                RpcHeader header) throws IOException
        {
            
            return BookmarkEntryOps.replaceTag(req, store, res, resPipeSchema, header);
            
        }
        
        /**
         * Entry creation is delegated to BookmarkEntryOps, whose result is written as
         * BookmarkEntry.M.PList.
         */
        public boolean create(BookmarkEntry.PNew req, 
                Datastore store, 
                RpcResponse res, 
                Schema<BookmarkEntry.M.PList> resPipeSchema, 
                RpcHeader header) throws IOException
        {
            
            return BookmarkEntryOps.create(req, store, res, resPipeSchema, header);
            
        }
        
        /**
         * Entry update mirrors update for tags but goes through XBookmarkEntryOps.
         */
        public String updateBookmarkEntry(ParamUpdate req, 
                Datastore store, 
                WriteContext context,
                RpcHeader header) throws IOException
        {
            
            // A null return is the only value handle treats as success.
            return XBookmarkEntryOps.update(req, store, context, header);
            
        }
        
        /**
         * Paged listing of entries; the schema depends on the header, unlike the tag listing,
         * which uses a fixed schema.
         */
        public boolean listBookmarkEntry(ParamRangeKey req, 
                Datastore store, 
                RpcResponse res, 
                Schema<BookmarkEntry.M.PList> resPipeSchema, 
                RpcHeader header) throws IOException
        {
            
            // The schema is chosen by BookmarkEntryViews from the header, so two calls with
            // different headers may write different views of the same entries.
            final Schema<BookmarkEntry.M> ps = BookmarkEntryViews.psBookmarkEntry(header);
            
            return ListV.list(BookmarkEntry.EM, 1, req, store, res, ps);
            
        }
        
        /**
         * Tag-based entry lookup is handled entirely by BookmarkEntryViews.
         */
        public boolean listBookmarkEntryByTag(BookmarkEntry.PTags req, 
                Datastore store, 
                RpcResponse res, 
                Schema<BookmarkEntry.M.PList> resPipeSchema, 
                RpcHeader header) throws IOException
        {
            
            return BookmarkEntryViews.listBookmarkEntryByTag(req, store, res, resPipeSchema, header);
            
        }
        
        /**
         * Lists TagIndex1 rows by range key with the fixed TagIndex1 schema.
         */
        public boolean listTagIndex1(ParamRangeKey req, 
                Datastore store, 
                RpcResponse res, 
                Schema<TagIndex1.PList> resPipeSchema, 
                RpcHeader header) throws IOException
        {
            
            final Schema<TagIndex1> ps = TagIndex1.getPipeSchema();
            
            // Uses TagIndex1.EM as the entity key; the three listings below differ from this one
            // only in that key and schema.
            return ListV.list(TagIndex1.EM, 1, req, store, res, ps);
            
        }
        
        /**
         * Lists TagIndex2 rows by range key.
         */
        public boolean listTagIndex2(ParamRangeKey req, 
                Datastore store, 
                RpcResponse res, 
                Schema<TagIndex2.PList> resPipeSchema, 
                RpcHeader header) throws IOException
        {
            
            final Schema<TagIndex2> ps = TagIndex2.getPipeSchema();
            
            return ListV.list(TagIndex2.EM, 1, req, store, res, ps);
            
        }
        
        /**
         * Lists TagIndex3 rows by range key.
         */
        public boolean listTagIndex3(ParamRangeKey req, 
                Datastore store, 
                RpcResponse res, 
                Schema<TagIndex3.PList> resPipeSchema, 
                RpcHeader header) throws IOException
        {
            
            final Schema<TagIndex3> ps = TagIndex3.getPipeSchema();
            
            return ListV.list(TagIndex3.EM, 1, req, store, res, ps);
            
        }
        
        /**
         * Lists TagIndex4 rows by range key.
         */
        public boolean listTagIndex4(ParamRangeKey req, 
                Datastore store, 
                RpcResponse res, 
                Schema<TagIndex4.PList> resPipeSchema, 
                RpcHeader header) throws IOException
        {
            
            final Schema<TagIndex4> ps = TagIndex4.getPipeSchema();
            
            return ListV.list(TagIndex4.EM, 1, req, store, res, ps);
            
        }
        
        /**
         * Visits BookmarkTag entities under IDX_NAME, which fBookmarkTag0Name also uses. Values are
         * read through ENTITY_PV, so no schema is placed on res.context beforehand.
         */
        public boolean qBookmarkTag0Name(PS req, 
                Datastore store, 
                RpcResponse res, 
                Schema<BookmarkTag.PList> resPipeSchema, 
                RpcHeader header) throws IOException
        {
            
            // The test on req.end only decides between byS and bySr; both branches pass the same
            // index, entity key, visitors and context.
            return req.end=="" ? 
                    Visit.byS(BookmarkTag.IDX_NAME, req, BookmarkTag.EM, 1, 
                                    RangeV.Store.ENTITY_PV, store, res.context, RangeV.RES_PV, res)
                    :
                    Visit.bySr(BookmarkTag.IDX_NAME, req, BookmarkTag.EM, 1, 
                                    RangeV.Store.ENTITY_PV, store, res.context, RangeV.RES_PV, res);
            
        }
        
        /**
         * Autocomplete lookup over the tag name index, writing ACResult entries instead of full
         * tags.
         */
        public boolean fBookmarkTag0Name(PS req, 
                Datastore store, 
                RpcResponse res, 
                Schema<ACResult.PList> resPipeSchema, 
                RpcHeader header) throws IOException
        {
            
            // The type and vo values are stored on the shared response context before the visit
            // and are not reset afterwards.
            res.context.type = 3;
            // BookmarkTag.VO_ID is taken as given from the entity class.
            res.context.vo = BookmarkTag.VO_ID;
            
            // Same IDX_NAME as qBookmarkTag0Name. Results go through AC_WITH_TYPE into the ACResult
            // list instead of full entities.
            return Visit.bySp(BookmarkTag.IDX_NAME, req, BookmarkTag.EM, 1, 
                            RangeV.Store.PV, store, res.context, CommonPV.BUILTIN.AC_WITH_TYPE, res);
            
        }
        
        /**
         * Visits BookmarkEntry under IDX_ACTIVE with a P1 request, loading each match through
         * CONTEXT_MGET_PV.
         */
        public boolean qBookmarkEntry0Active(P1 req, 
                Datastore store, 
                RpcResponse res, 
                Schema<BookmarkEntry.M.PList> resPipeSchema, 
                RpcHeader header) throws IOException
        {
            
            // Set before the visit because CONTEXT_MGET_PV takes its schema from res.context; this
            // order holds in every entry query below.
            res.context.ps = BookmarkEntryViews.psBookmarkEntry(header);
            
            // An end of -1 takes by1 and any other value takes by1r; with end 5, for example, by1r
            // is used.
            return req.end==-1 ? 
                    Visit.by1(BookmarkEntry.IDX_ACTIVE, req, BookmarkEntry.EM, 1, 
                                    RangeV.Store.CONTEXT_MGET_PV, store, res.context, RangeV.RES_PV, res)
                    :
                    Visit.by1r(BookmarkEntry.IDX_ACTIVE, req, BookmarkEntry.EM, 1, 
                                    RangeV.Store.CONTEXT_MGET_PV, store, res.context, RangeV.RES_PV, res);
            
        }
        
        /**
         * Visits BookmarkEntry under IDX_NORMALIZED, the same index that fBookmarkEntry0Normalized
         * uses. The schema for CONTEXT_MGET_PV is set on the context first.
         */
        public boolean qBookmarkEntry0Normalized(PS req, 
                Datastore store, 
                RpcResponse res, 
                Schema<BookmarkEntry.M.PList> resPipeSchema, 
                RpcHeader header) throws IOException
        {
            
            // Same header-dependent schema as the paged entry listing, so query results match the
            // list view.
            res.context.ps = BookmarkEntryViews.psBookmarkEntry(header);
            
            // As with the tag name query, only the byS or bySr choice depends on req.end.
            return req.end=="" ? 
                    Visit.byS(BookmarkEntry.IDX_NORMALIZED, req, BookmarkEntry.EM, 1, 
                                    RangeV.Store.CONTEXT_MGET_PV, store, res.context, RangeV.RES_PV, res)
                    :
                    Visit.bySr(BookmarkEntry.IDX_NORMALIZED, req, BookmarkEntry.EM, 1, 
                                    RangeV.Store.CONTEXT_MGET_PV, store, res.context, RangeV.RES_PV, res);
            
        }
        
        /**
         * Autocomplete over the same IDX_NORMALIZED as qBookmarkEntry0Normalized, through
         * RangeV.Store.PV and AUTO_COMPLETE. No schema is set on the context here.
         */
        public boolean fBookmarkEntry0Normalized(PS req, 
                Datastore store, 
                RpcResponse res, 
                Schema<ACResult.PList> resPipeSchema, 
                RpcHeader header) throws IOException
        {
            
            // bySp pairs with RangeV.Store.PV here and writes through AUTO_COMPLETE into the
            // ACResult list.
            return Visit.bySp(BookmarkEntry.IDX_NORMALIZED, req, BookmarkEntry.EM, 1, 
                            RangeV.Store.PV, store, res.context, CommonPV.BUILTIN.AUTO_COMPLETE, res);
            
        }
        
        /**
         * Visits under IDX_TAG_COUNT, using the same context-schema order as the other entry
         * queries.
         */
        public boolean qBookmarkEntry0TagCount(P4 req, 
                Datastore store, 
                RpcResponse res, 
                Schema<BookmarkEntry.M.PList> resPipeSchema, 
                RpcHeader header) throws IOException
        {
            
            // Must precede the visit, as in the other entry queries.
            res.context.ps = BookmarkEntryViews.psBookmarkEntry(header);
            
            // An end of -1 selects by4 and any other value selects by4r; an end of 3 would take
            // by4r.
            return req.end==-1 ? 
                    Visit.by4(BookmarkEntry.IDX_TAG_COUNT, req, BookmarkEntry.EM, 1, 
                                    RangeV.Store.CONTEXT_MGET_PV, store, res.context, RangeV.RES_PV, res)
                    :
                    Visit.by4r(BookmarkEntry.IDX_TAG_COUNT, req, BookmarkEntry.EM, 1, 
                                    RangeV.Store.CONTEXT_MGET_PV, store, res.context, RangeV.RES_PV, res);
            
        }
        
        /**
         * Visits under IDX_DATE. qBookmarkEntry0UpdateTs uses IDX_UPDATE_TS with the same PD
         * request type, so the two differ only in that index.
         */
        public boolean qBookmarkEntry0Date(PD req, 
                Datastore store, 
                RpcResponse res, 
                Schema<BookmarkEntry.M.PList> resPipeSchema, 
                RpcHeader header) throws IOException
        {
            
            // The schema must be on the context before byD or byDr runs.
            res.context.ps = BookmarkEntryViews.psBookmarkEntry(header);
            
            // An end of 0 takes byD; any other value, such as 1000, takes byDr.
            return req.end==0l ? 
                    Visit.byD(BookmarkEntry.IDX_DATE, req, BookmarkEntry.EM, 1, 
                                    RangeV.Store.CONTEXT_MGET_PV, store, res.context, RangeV.RES_PV, res)
                    :
                    Visit.byDr(BookmarkEntry.IDX_DATE, req, BookmarkEntry.EM, 1, 
                                    RangeV.Store.CONTEXT_MGET_PV, store, res.context, RangeV.RES_PV, res);
            
        }
        
        /**
         * Visits under IDX_IDENTIFIER, setting the context schema first as the other entry queries
         * do.
         */
        public boolean qBookmarkEntry0Identifier(PS req, 
                Datastore store, 
                RpcResponse res, 
                Schema<BookmarkEntry.M.PList> resPipeSchema, 
                RpcHeader header) throws IOException
        {
            
            // Set first so CONTEXT_MGET_PV can load matched entries with it.
            res.context.ps = BookmarkEntryViews.psBookmarkEntry(header);
            
            // Only the byS or bySr choice depends on req.end; the index and visitors are the same
            // on both branches.
            return req.end=="" ? 
                    Visit.byS(BookmarkEntry.IDX_IDENTIFIER, req, BookmarkEntry.EM, 1, 
                                    RangeV.Store.CONTEXT_MGET_PV, store, res.context, RangeV.RES_PV, res)
                    :
                    Visit.bySr(BookmarkEntry.IDX_IDENTIFIER, req, BookmarkEntry.EM, 1, 
                                    RangeV.Store.CONTEXT_MGET_PV, store, res.context, RangeV.RES_PV, res);
            
        }
        
        /**
         * Visits under IDX_UPDATE_TS. Apart from that index, it mirrors qBookmarkEntry0Date: an end
         * of 0 uses byD and any other end uses byDr.
         */
        public boolean qBookmarkEntry0UpdateTs(PD req, 
                Datastore store, 
                RpcResponse res, 
                Schema<BookmarkEntry.M.PList> resPipeSchema, 
                RpcHeader header) throws IOException
        {
            
            // Set before the visit, exactly as in qBookmarkEntry0Date.
            res.context.ps = BookmarkEntryViews.psBookmarkEntry(header);
            
            // The date index query's PD request is reused here unchanged apart from the index.
            return req.end==0l ? 
                    Visit.byD(BookmarkEntry.IDX_UPDATE_TS, req, BookmarkEntry.EM, 1, 
                                    RangeV.Store.CONTEXT_MGET_PV, store, res.context, RangeV.RES_PV, res)
                    :
                    Visit.byDr(BookmarkEntry.IDX_UPDATE_TS, req, BookmarkEntry.EM, 1, 
                                    RangeV.Store.CONTEXT_MGET_PV, store, res.context, RangeV.RES_PV, res);
            
        }
        
        /**
         * Visits under IDX_URL with a PS request, setting the context schema first as the other
         * entry queries do.
         */
        public boolean qBookmarkEntry0Url(PS req, 
                Datastore store, 
                RpcResponse res, 
                Schema<BookmarkEntry.M.PList> resPipeSchema, 
                RpcHeader header) throws IOException
        {
            
            // Set first so entries found under the URL index are written with the header's schema.
            res.context.ps = BookmarkEntryViews.psBookmarkEntry(header);
            
            // Chooses byS or bySr from req.end, as the other string-keyed queries do.
            return req.end=="" ? 
                    Visit.byS(BookmarkEntry.IDX_URL, req, BookmarkEntry.EM, 1, 
                                    RangeV.Store.CONTEXT_MGET_PV, store, res.context, RangeV.RES_PV, res)
                    :
                    Visit.bySr(BookmarkEntry.IDX_URL, req, BookmarkEntry.EM, 1, 
                                    RangeV.Store.CONTEXT_MGET_PV, store, res.context, RangeV.RES_PV, res);
            
        }
        
    }

}
