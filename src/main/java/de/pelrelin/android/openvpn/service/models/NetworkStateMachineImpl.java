/*
 * Moves a VPN process state forward by looking up the pair of current state and input in the
 * shared NetworkStateTransition.transitions list. It records the chosen transition and the new
 * state, then dispatches the transition's output action to the visitor given at construction. A
 * pair with no matching entry becomes a self-transition with output NONE, so every call ends in a
 * defined state.
 */
package de.pelrelin.android.openvpn.service.models;

import de.pelrelin.android.openvpn.service.impl.VpnProcessState;

import java.util.Iterator;

public class NetworkStateMachineImpl implements NetworkStateMachine
{
    /**
     * Starts at INITIAL_STATE and changes only through transition().
     */
    public VpnProcessState currentVpnProcessState = VpnProcessState.INITIAL_STATE;
    /**
     * Holds the most recent transition, including a synthesized undefined one; it is null until
     * the first transition() call.
     */
    public NetworkStateTransition latestTransition;
    public final NetworkStateOutputAction.Visitor visitor;

    public NetworkStateMachineImpl( NetworkStateOutputAction.Visitor visitor )
    {
        this.visitor = visitor;
    }

    public void transition( NetworkStateInput input )
    {
        NetworkStateTransition transition;

        VpnProcessState currentState = this.currentVpnProcessState;
        Iterator<NetworkStateTransition> iterator = NetworkStateTransition.transitions.iterator();
        while ( true )
        {
            if ( !iterator.hasNext() )
            {
                // no transition defined: stay in the current state and do nothing
                NetworkStateTransition.LOGGER.info( "Undefined transition from {} with input {}", currentState, input );
                transition = new NetworkStateTransition( currentState, input, currentState, NetworkStateOutputAction.NONE );
                break;
            }
            transition = iterator.next();
            // The first matching entry wins, so the order of the list decides which transition
            // applies to a duplicated state and input pair.
            if ( transition.fromState == currentState && transition.input == input )
            {
                NetworkStateTransition.LOGGER.debug( "NetworkStateTransition from {} with input {}", currentState, input );
                break;
            }
        }
        latestTransition = transition;
        // The state is updated before dispatch, so a transition() call made from inside the
        // visitor starts from the new state.
        this.currentVpnProcessState = transition.toState;

        NetworkStateOutputAction.dispatch( transition.output, visitor );
    }

}
