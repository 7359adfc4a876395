package todo.user;

import com.dyuproject.protostuff.Pipe.Schema;
import com.dyuproject.protostuff.RpcCodec;
import com.dyuproject.protostuff.RpcError;
import com.dyuproject.protostuff.RpcHeader;
import com.dyuproject.protostuff.RpcProtocol;
import com.dyuproject.protostuff.RpcResponse;
import com.dyuproject.protostuff.RpcService;
import com.dyuproject.protostuff.RpcWorker;
import com.dyuproject.protostuff.WriteSession;
import com.dyuproject.protostuff.ds.ParamKey;
import com.dyuproject.protostuff.ds.ParamUpdate;
import com.dyuproject.protostuffdb.Datastore;
import com.dyuproject.protostuffdb.WriteContext;

import java.io.IOException;
import java.io.InputStream;

/**
 * The RPC services of the todo part.
 */
public final class TodoServices
{
    
    private TodoServices() {}
    
    public static class ForUser extends RpcService
    {
        
        public ForUser()
        {
            super(3);
        }

        /**
         * Called once per request; header.method picks the case, and any number other than 0, 1 or
         * 2 is answered with a FAILED error saying the method was not found.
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
            switch(header.method)
            {
                case 0:
                {
                    Todo req = protocol.parseFrom(inCodec, in, inBuffer, inOffset, inLimit, 
                            Todo.getSchema(), header, outCodec, worker, session);
                    
                    if(req==null)
                        return RpcError.INVALID;
                    
                    // The response is made before create runs so that create can write into it;
                    // end then finishes it with NONE or FAILED, depending on create's result.
                    RpcResponse res = outCodec.getRpcResponse(Todo.PList.getPipeSchema(), context, header, protocol, worker, session);
                    return create(req, store, res, Todo.PList.getPipeSchema(), header) ? 
                            end(res, RpcError.NONE) : end(res, RpcError.FAILED);
                }
                case 1:
                {
                    ParamUpdate req = protocol.parseFrom(inCodec, in, inBuffer, inOffset, inLimit, 
                            ParamUpdate.getSchema(), header, outCodec, worker, session);
                    
                    if(req==null)
                        return RpcError.INVALID;
                    
                    // A null message means success, and only a header with no content is sent;
                    // otherwise the message goes back with FAILED through STATUS_MSG_SCHEMA.
                    String errMsg = update(req, store, context, header);
                    if(errMsg==null)
                    {
                        protocol.writeHeaderZeroContent(worker, session);
                        return RpcError.NONE;
                    }
                    return outCodec.writeError(RpcError.FAILED, errMsg, STATUS_MSG_SCHEMA, header, protocol, worker, session);
                }
                case 2:
                {
                    ParamKey req = protocol.parseFrom(inCodec, in, inBuffer, inOffset, inLimit, 
                            ParamKey.getSchema(), header, outCodec, worker, session);
                    
                    if(req==null)
                        return RpcError.INVALID;
                    
                    // Handled like update: null means success with an empty reply, and any message
                    // is returned as a FAILED error.
                    String errMsg = delete(req, store, context, header);
                    if(errMsg==null)
                    {
                        protocol.writeHeaderZeroContent(worker, session);
                        return RpcError.NONE;
                    }
                    return outCodec.writeError(RpcError.FAILED, errMsg, STATUS_MSG_SCHEMA, header, protocol, worker, session);
                }
                default:
                    return outCodec.writeError(RpcError.FAILED, "Method not found.", STATUS_MSG_SCHEMA, header, protocol, worker, session);
            }
        }
        
        /**
         * create, update and delete are public and not final, so a subclass can change them while
         * the final handle keeps the dispatch; each one here only forwards to the matching
         * XTodoOps method.
         */
        public boolean create(Todo req, 
                Datastore store, 
                RpcResponse res, 
                Schema<Todo.PList> resPipeSchema, 
                RpcHeader header) throws IOException
        {
            
            return XTodoOps.create(req, store, res, resPipeSchema, header);
            
        }
        
        public String update(ParamUpdate req, 
                Datastore store, 
                WriteContext context,
                RpcHeader header) throws IOException
        {
            
            return XTodoOps.update(req, store, context, header);
            
        }
        
        public String delete(ParamKey req, 
                Datastore store, 
                WriteContext context,
                RpcHeader header) throws IOException
        {
            
            return XTodoOps.delete(req, store, context, header);
            
        }
    }
}
